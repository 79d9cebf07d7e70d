/*
 * Builds the settings screen in code: a title row with a back button, a game-folder field, a save
 * button, a bug-report button and the support footer. The folder lives under "game_path" in the
 * private "setup" preferences. save() writes the trimmed field there, and getSavedGamePath reads
 * it for other screens, with "" standing for the default folder that the field shows as its hint.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Settings: the game folder the engine reads, and sending a bug report. */
public final class SetupActivity extends Activity {
    private final int lime = 0xffb8ef42, white = 0xfff5f7f4, muted = 0xffb2c1b8;
    private EditText path;

    /** The saved game folder, or "" for the launcher's own GameData. */
    static String getSavedGamePath(Context context) {
        // Returns "" when nothing was saved yet, and also after a blank field was saved, because
        // save() trims before storing.
        return context.getSharedPreferences("setup", Context.MODE_PRIVATE).getString("game_path", "");
    }

    /**
     * The base context is wrapped before onCreate runs, so every string and resource this activity
     * resolves goes through the context that LocaleHelper.wrap returns.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(LocaleHelper.wrap(base)); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff071008); root.setPadding(dp(20), dp(8), dp(20), dp(8));
        LinearLayout title = new LinearLayout(this); title.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title fill the row beside the fixed 100 dp back button;
        // -2 is WRAP_CONTENT, and the -1 used below is MATCH_PARENT.
        title.addView(text(MobsikText.t("Настройки"), 22, white, true), new LinearLayout.LayoutParams(0, -2, 1));
        title.addView(button(MobsikText.t("Назад"), this::finish), new LinearLayout.LayoutParams(dp(100), dp(48)));
        root.addView(title, new LinearLayout.LayoutParams(-1, dp(52)));
        root.addView(text(MobsikLanText.t("Папка игры (пусто - GameData загрузчика)", "Game folder (empty - the launcher's GameData)"), 14, muted, false));
        path = new EditText(this); path.setSingleLine(true); path.setTextColor(white); path.setHintTextColor(muted);
        path.setHint(GameDeliveryService.gameRoot(this).getPath());
        // The field is filled from preferences only on first creation, not when the activity is
        // recreated with saved state.
        if (saved == null) path.setText(getSavedGamePath(this));
        root.addView(path, new LinearLayout.LayoutParams(-1, -2));
        root.addView(button(MobsikLanText.t("Сохранить", "Save"), this::save), new LinearLayout.LayoutParams(-1, dp(48)));
        LinearLayout.LayoutParams reportLp = new LinearLayout.LayoutParams(-1, dp(48)); reportLp.topMargin = dp(16);
        root.addView(button(getString(R.string.bug_report_title), () -> MobsikBugReports.confirm(this)), reportLp);
        MobsikSupportId.footer(root);
        setContentView(root);
    }

    private void save() {
        // commit() writes synchronously, so the value is stored before the notice appears and a
        // getSavedGamePath call right after sees it; a field holding "  " is stored as "".
        getSharedPreferences("setup", MODE_PRIVATE).edit().putString("game_path", path.getText().toString().trim()).commit();
        MobsikDialog.notice(this, MobsikLanText.t("Сохранено", "Saved"));
    }

    private TextView text(String s, int size, int color, boolean bold) { TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); return t; }
    private Button button(String s, Runnable r) { Button b = new Button(this); b.setText(s); b.setTextSize(13); b.setAllCaps(false); b.setTextColor(0xff071008); b.setBackgroundTintList(ColorStateList.valueOf(lime)); b.setOnClickListener(v -> r.run()); return b; }
    /**
     * Scales dp by screen density and rounds, so at density 2.0 dp(48) is 96 px and dp(20) is 40.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
