/*
 * Builds its screen in code: a title row with a back button, the diagnostics log in a scrollable
 * monospace text, and the support footer. The log files are read once, in onCreate, and the view
 * then scrolls to the newest lines.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Shows the local event log that MobsikDiagnostics writes, the rolled-over part first. */
public final class LogViewerActivity extends Activity {
    /**
     * Wraps the base context first so MobsikText and the configuration use the chosen language
     * before any text is set.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(LocaleHelper.wrap(base)); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff071008); root.setPadding(dp(20), dp(8), dp(20), dp(8));
        LinearLayout title = new LinearLayout(this); title.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = new TextView(this); heading.setText(MobsikText.t("Открыть журнал")); heading.setTextSize(22); heading.setTextColor(0xfff5f7f4); heading.setTypeface(Typeface.DEFAULT_BOLD);
        title.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        Button back = new Button(this); back.setText(MobsikText.t("Назад")); back.setAllCaps(false); back.setTextColor(0xff071008); back.setBackgroundTintList(ColorStateList.valueOf(0xffb8ef42)); back.setOnClickListener(v -> finish());
        title.addView(back, new LinearLayout.LayoutParams(dp(100), dp(48)));
        root.addView(title, new LinearLayout.LayoutParams(-1, dp(52)));
        TextView log = new TextView(this); log.setTextSize(11); log.setTextColor(0xffd2dbd4); log.setTypeface(Typeface.MONOSPACE); log.setTextIsSelectable(true);
        StringBuilder text = new StringBuilder();
        // The rolled-over file comes first so older lines appear above newer ones. A missing file
        // is skipped, and a read error adds a "name: message" line instead of failing.
        for (String name : new String[]{MobsikDiagnostics.FILE + ".prev", MobsikDiagnostics.FILE}) {
            File file = new File(getFilesDir(), name);
            try { if (file.isFile()) text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)); }
            catch (IOException e) { text.append(name).append(": ").append(e.getMessage()).append('\n'); }
        }
        // Shows "-" when neither file exists or both are empty.
        log.setText(text.length() == 0 ? "-" : text);
        ScrollView scroll = new ScrollView(this); scroll.addView(log);
        // A height of 0 with weight 1 lets the log fill the space between the title row and the
        // footer.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        MobsikSupportId.footer(root);
        setContentView(root);
        // Posted so the scroll runs after layout, when the text height is known, and the newest
        // lines are visible.
        scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
