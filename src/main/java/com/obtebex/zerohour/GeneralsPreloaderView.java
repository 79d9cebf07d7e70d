/*
 * Builds a full-screen launcher screen in code and lets its owner switch the left status panel
 * between display states: a plain stage message, a seconds countdown with a draining ring, an
 * action prompt, and a download progress readout. Each state method calls reset first, which hides
 * the counter, progress group and action button and shows the message and friends heading again,
 * so the caller only sets what the new state needs. The countdown path is the exception: after its
 * first call it skips reset, so repeated ticks only redraw the number, title and ring. start and
 * stop pass through to the related-cards panel. The footer buttons open links taken from config or
 * start activities.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

final class GeneralsPreloaderView extends FrameLayout {
    private final JSONObject config;
    /**
     * True when the screen is under 500 dp tall; it picks smaller text, padding and icon sizes
     * throughout.
     */
    private final boolean compact;
    /**
     * True under 380 dp, which always implies compact, and trims heights and margins further.
     */
    private final boolean tight;
    private final MobsikRelatedCardsView related;
    private final LinearLayout status;
    private final FrameLayout counterGroup;
    private final CountdownRing countdownRing;
    private final TextView counter;
    private final TextView title;
    private final TextView message;
    private final LinearLayout progressGroup;
    private final ProgressBar progress;
    private final TextView size;
    private final TextView percent;
    private final TextView metrics;
    private final Button action;
    /**
     * Only created when an openRooms callback is given, so every use checks it for null.
     */
    private View friendsHeading;
    private final int accent = 0xffb8ef42;
    private final int surface = 0xff14251c;
    private final int ink = 0xff071008;
    private final int secondary = 0xffb2c1b8;
    /**
     * Set by the first countdown call and cleared by reset, so later ticks can skip rebuilding the
     * panel.
     */
    private boolean showingCountdown;
    /**
     * Last whole second written to the counter; -1 forces the next countdown tick to redraw the
     * text.
     */
    private int displayedSecond = -1;
    /**
     * Untruncated message text, shown in a dialog when the two-line, ellipsized message is tapped;
     * while empty, a tap does nothing.
     */
    private String fullDetail = "";

    GeneralsPreloaderView(Context context, JSONObject config, Runnable openRooms) {
        super(context);
        this.config = config;
        compact = getResources().getConfiguration().screenHeightDp < 500;
        tight = getResources().getConfiguration().screenHeightDp < 380;
        setBackgroundColor(ink);

        ImageView background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A missing or unreadable asset leaves the background empty instead of failing the whole
        // screen; try-with-resources closes the stream either way.
        try (InputStream image = context.getAssets().open("launcher/generals-background.png")) {
            background.setImageBitmap(BitmapFactory.decodeStream(image));
        } catch (Exception ignored) { }
        addView(background, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout page = column();
        int pageHorizontal = dp(compact ? 20 : 30);
        int pageVertical = dp(compact ? 6 : 14);
        page.setPadding(pageHorizontal, pageVertical, pageHorizontal, pageVertical);
        // Each dispatch replaces the padding, so the base padding is added back every time instead
        // of accumulating on repeated inset passes.
        page.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            int left, top, right, bottom;
            // API 30 and up reads system bars plus the display cutout; older releases fall back to
            // the deprecated system window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets systemBars = windowInsets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = systemBars.left;
                top = systemBars.top;
                right = systemBars.right;
                bottom = systemBars.bottom;
            } else {
                @SuppressWarnings("deprecation") int sl = windowInsets.getSystemWindowInsetLeft();
                @SuppressWarnings("deprecation") int st = windowInsets.getSystemWindowInsetTop();
                @SuppressWarnings("deprecation") int sr = windowInsets.getSystemWindowInsetRight();
                @SuppressWarnings("deprecation") int sb = windowInsets.getSystemWindowInsetBottom();
                left = sl;
                top = st;
                right = sr;
                bottom = sb;
            }
            view.setPadding(left + pageHorizontal, top + pageVertical, pageHorizontal + right, pageVertical + bottom);
            return windowInsets;
        });
        addView(page, new FrameLayout.LayoutParams(-1, -1));

        page.addView(brand(), new LinearLayout.LayoutParams(-1, dp(tight ? 60 : compact ? 64 : 76)));
        LinearLayout main = row();
        // Zero height with weight 1 makes the main row take whatever height the brand row and
        // footer leave.
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(-1, 0, 1);
        mainParams.topMargin = dp(tight ? 6 : 8);
        mainParams.bottomMargin = dp(tight ? 6 : 8);
        page.addView(main, mainParams);

        LinearLayout stage = column();
        stage.setTag("mobsik-launch-panel");
        stage.setPadding(dp(compact ? 14 : 24), dp(tight ? 8 : compact ? 10 : 20), dp(compact ? 14 : 24), dp(tight ? 8 : compact ? 10 : 20));
        stage.setBackground(shape(0xed14251c, 24, 0x99b8ef42));
        // Weights on zero widths split the row, giving the stage 44% and the related panel the
        // other 56%.
        main.addView(stage, new LinearLayout.LayoutParams(0, -1, 0.44f));

        LinearLayout gameRow = row();
        gameRow.addView(icon(R.drawable.mobsik_game_icon, 0), new LinearLayout.LayoutParams(
                dp(compact ? 42 : 70), -1));
        LinearLayout heading = column();
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(dp(10), 0, 0, 0);
        heading.addView(label("Command & Conquer", compact ? 12 : 16, -1, false));
        heading.addView(label("Generals: Zero Hour", compact ? 18 : 24, -1, true));
        gameRow.addView(heading, new LinearLayout.LayoutParams(0, -1, 1));
        stage.addView(gameRow, new LinearLayout.LayoutParams(-1, dp(tight ? 40 : compact ? 46 : 80)));

        status = column();
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setTag("mobsik-status");
        // Weight 1 lets the status block fill the stage height left after the game row and the
        // optional social block, and its vertical centering floats the content within that space.
        stage.addView(status, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout counterRow = row();
        counterGroup = new FrameLayout(context);
        countdownRing = new CountdownRing(context);
        counterGroup.addView(countdownRing, new FrameLayout.LayoutParams(-1, -1));
        // countdown replaces this placeholder with the rounded-up seconds.
        counter = label("7", compact ? 18 : 24, -1, true);
        counter.setGravity(Gravity.CENTER);
        counterGroup.addView(counter, new FrameLayout.LayoutParams(-1, -1));
        counterRow.addView(counterGroup, new LinearLayout.LayoutParams(
                dp(compact ? 38 : 54), dp(compact ? 38 : 54)));
        title = label(MobsikText.t("Проверяем игру"), compact ? 16 : 22, -1, true);
        title.setMaxLines(2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = dp(10);
        counterRow.addView(title, titleParams);
        status.addView(counterRow, new LinearLayout.LayoutParams(-1, -2));

        message = label("", compact ? 11 : 14, secondary, false);
        message.setMaxLines(2);
        message.setEllipsize(TextUtils.TruncateAt.END);
        // The dialog exists because the visible copy may be cut to two lines; it opens only when a
        // detail has been set.
        message.setOnClickListener(view -> {
            if (!fullDetail.isEmpty()) {
                new MobsikDialog.Builder(context)
                        .setMessage(fullDetail)
                        .setPositiveButton(MobsikText.t("Понятно"), null)
                        .show();
            }
        });
        status.addView(message, new LinearLayout.LayoutParams(-1, -2));

        progressGroup = column();
        progressGroup.setTag("mobsik-download-progress");
        LinearLayout sizeRow = row();
        size = label("", compact ? 11 : 14, secondary, false);
        size.setMaxLines(1);
        sizeRow.addView(size, new LinearLayout.LayoutParams(0, -2, 1));
        percent = label("", compact ? 13 : 16, accent, true);
        sizeRow.addView(percent);
        progressGroup.addView(sizeRow);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives the bar steps of a tenth of a percent; download scales its
        // fraction to this range.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(accent));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0x44ffffff));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(6));
        progressParams.topMargin = dp(5);
        progressParams.bottomMargin = dp(5);
        progressGroup.addView(progress, progressParams);
        metrics = label("", compact ? 11 : 14, secondary, false);
        metrics.setMaxLines(1);
        progressGroup.addView(metrics);
        status.addView(progressGroup, new LinearLayout.LayoutParams(-1, -2));
        progressGroup.setVisibility(GONE);

        action = button("", true);
        action.setTag("mobsik-action");
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, dp(48));
        actionParams.topMargin = dp(4);
        status.addView(action, actionParams);
        action.setVisibility(GONE);

        // The social block and its rooms button exist only when a callback is passed; without one,
        // friendsHeading stays null.
        if (openRooms != null) {
            LinearLayout social = column();
            View divider = new View(context);
            divider.setBackgroundColor(0x55b2c1b8);
            social.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
            friendsHeading = row();
            ImageView usersIcon = icon(R.drawable.mobsik_users, ink);
            usersIcon.setPadding(dp(8), dp(8), dp(8), dp(8));
            usersIcon.setBackground(shape(accent, 40, 0));
            ((LinearLayout) friendsHeading).addView(usersIcon, new LinearLayout.LayoutParams(
                    dp(compact ? 38 : 58), dp(compact ? 38 : 58)));
            LinearLayout socialText = column();
            socialText.setPadding(dp(10), 0, 0, 0);
            socialText.setGravity(Gravity.CENTER_VERTICAL);
            socialText.addView(label(MobsikText.t("Играть с друзьями"), compact ? 17 : 24, -1, true));
            socialText.addView(label(MobsikText.t("По интернету · 2–8 игроков"), compact ? 11 : 15, secondary, false));
            ((LinearLayout) friendsHeading).addView(socialText, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
            headingParams.topMargin = dp(6);
            headingParams.bottomMargin = dp(6);
            social.addView(friendsHeading, headingParams);
            Button rooms = button(MobsikText.t("Открыть комнаты"), true);
            rooms.setTag("mobsik-open-rooms");
            rooms.setOnClickListener(view -> openRooms.run());
            social.addView(rooms, new LinearLayout.LayoutParams(-1, dp(48)));
            stage.addView(social, new LinearLayout.LayoutParams(-1, -2));
        }

        related = new MobsikRelatedCardsView(context, MobsikText.t("Похожие приложения"),
                "", surface, 0xffffffff, secondary, accent);
        related.setPadding(dp(compact ? 14 : 22), dp(compact ? 6 : 14), dp(compact ? 14 : 22), dp(compact ? 8 : 14));
        related.setBackground(shape(0xed14251c, 24, 0x99b8ef42));
        LinearLayout.LayoutParams relatedParams = new LinearLayout.LayoutParams(0, -1, 0.56f);
        relatedParams.leftMargin = dp(compact ? 10 : 16);
        main.addView(related, relatedParams);

        page.addView(footer(), new LinearLayout.LayoutParams(-1, dp(48)));
        MobsikSupportId.footer(page);
    }

    /**
     * Starts the related panel with the catalog id from config, or a built-in default id when the
     * key is absent; stop is its counterpart.
     */
    void start() { related.start(config.optString("catalogNewsID", "15681")); }
    void stop() { related.stop(); }

    /**
     * Returns the status panel to its base look and clears the countdown state, so the next
     * countdown call rebuilds the panel from scratch.
     */
    private void reset() {
        showingCountdown = false;
        displayedSecond = -1;
        if (friendsHeading != null) friendsHeading.setVisibility(VISIBLE);
        progressGroup.setVisibility(GONE);
        action.setVisibility(GONE);
        counterGroup.setVisibility(GONE);
        message.setVisibility(VISIBLE);
    }

    /**
     * Keeps fullDetail and the visible text in step, so the tap dialog always shows what the
     * message shows.
     */
    private void detail(String text) {
        fullDetail = text;
        message.setText(text);
    }

    void stage(String heading, String detail) {
        reset();
        title.setText(heading);
        detail(detail);
    }

    /**
     * Whole-second overload: 3 becomes 3000 ms.
     */
    void countdown(String heading, int seconds) {
        countdown(heading, seconds * 1000L);
    }

    void countdown(String heading, long remainingMilliseconds) {
        // Only the first tick after another state resets the panel; later ticks leave the message
        // and visibility alone.
        if (!showingCountdown) {
            reset();
            showingCountdown = true;
            counterGroup.setVisibility(VISIBLE);
            detail(MobsikText.t("Игра запустится автоматически"));
        }
        // Rounds up, so the counter reaches 0 only when no time is left: 6001 ms gives (6001 +
        // 999) / 1000 = 7, 6000 gives 6, and negative input is clamped to 0 first.
        int seconds = (int) ((Math.max(0, remainingMilliseconds) + 999) / 1000);
        // Text is rewritten only when the second changes, while the ring below updates on every
        // tick.
        if (seconds != displayedSecond) {
            displayedSecond = seconds;
            counter.setText(String.valueOf(seconds));
            title.setText(heading + " " + seconds + MobsikText.t(" с"));
        }
        countdownRing.setRemaining(remainingMilliseconds);
    }

    void ready() { stage(MobsikText.t("Запускаем игру"), ""); }

    void prompt(String heading, String detail, String buttonText, Runnable onAction) {
        stage(heading, detail);
        // On short screens the friends heading is hidden while a prompt shows, making room for the
        // action button; the next reset shows it again.
        if (compact && friendsHeading != null) friendsHeading.setVisibility(GONE);
        action.setText(buttonText);
        action.setVisibility(VISIBLE);
        // The listener is replaced on every prompt, so only the latest onAction runs.
        action.setOnClickListener(view -> onAction.run());
    }

    /**
     * A prompt whose button carries the retry label and runs retry.
     */
    void fail(String heading, String detail, Runnable retry) {
        prompt(heading, detail, MobsikText.t("Повторить"), retry);
    }

    /**
     * Rebuilds the panel on every call, hiding the message and showing progress. An expected size
     * of zero or less switches the bar to indeterminate and drops both the percent and the total.
     */
    void download(int current, int total, long transferred, long expected, long speed) {
        reset();
        title.setText(MobsikText.t("Скачиваем игру"));
        message.setVisibility(GONE);
        progressGroup.setVisibility(VISIBLE);
        progress.setIndeterminate(expected <= 0);
        // The fraction is clamped to 0..1, so overshoot shows 100%: 300 of 1200 bytes gives 0.25,
        // bar 250 of 1000, text 25%.
        double fraction = expected > 0 ? Math.max(0, Math.min(1, transferred / (double) expected)) : 0;
        progress.setProgress((int) Math.round(fraction * 1000));
        percent.setText(expected > 0 ? Math.round(fraction * 100) + "%" : "");
        size.setText(bytes(transferred) + (expected > 0 ? MobsikText.t(" из ") + bytes(expected) : MobsikText.t(" загружено")));
        // Speed is treated as bytes per second: with 90 MB left at 1 MB/s the estimate is 90 s /
        // 60 = 1 minute, the remainder dropped by integer division; with no speed or nothing left,
        // the estimate is omitted.
        String speedText = speed > 0 ? bytes(speed) + MobsikText.t("/с") : MobsikText.t("Определяем скорость…");
        // Remaining time in whole minutes, at least one
        String eta = speed > 0 && expected > transferred ? " · ≈ " + Math.max(1, (expected - transferred) / speed / 60) + MobsikText.t(" мин") : "";
        metrics.setText(speedText + eta);
    }

    /**
     * Uses binary units: values from 1024³ up get two decimals in the larger unit, and everything
     * below gets one decimal in the smaller, so 1536 KiB shows 1.5 and 0 shows 0.0. Locale.ROOT
     * keeps a dot as the decimal separator.
     */
    private String bytes(long value) {
        return value >= 1024L * 1024L * 1024L
                ? String.format(Locale.ROOT, MobsikText.t("%.2f ГБ"), value / (1024d * 1024d * 1024d))
                : String.format(Locale.ROOT, MobsikText.t("%.1f МБ"), value / (1024d * 1024d));
    }

    /**
     * Brand row: a lettered badge, a two-line name block that takes the spare width, and a
     * language tag pushed to the right edge.
     */
    private View brand() {
        LinearLayout row = row();
        TextView mark = label("M", 20, ink, true);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(shape(accent, 12, 0));
        row.addView(mark, new LinearLayout.LayoutParams(dp(compact ? 36 : 48), dp(compact ? 36 : 48)));
        LinearLayout text = column();
        text.setPadding(dp(10), 0, 0, 0);
        TextView name = label("KESTREL", compact ? 17 : 23, -1, true);
        name.setLetterSpacing(0.12f);
        text.addView(name);
        text.addView(label("GENERALS · ZERO HOUR", compact ? 10 : 12, accent, true));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(label(MobsikText.t("РУССКАЯ ВЕРСИЯ"), compact ? 10 : 12, secondary, true));
        return row;
    }

    /**
     * Footer buttons split the width by weights 1.2, 1, 0.8 and 0.7; the link targets come from
     * config keys with built-in fallbacks.
     */
    private View footer() {
        LinearLayout row = row();
        row.setPadding(dp(12), 0, dp(12), 0);
        row.setBackground(shape(0xed14251c, 20, 0x66b8ef42));
        Button store = button("Appshelf.Store", false);
        store.setOnClickListener(view -> open(config.optString("storeUrl", "https://appshelf.example/")));
        row.addView(store, new LinearLayout.LayoutParams(0, -1, 1.2f));
        Button telegram = button("Telegram · Kestrel", false);
        telegram.setOnClickListener(view -> open(config.optString("telegramUrl", "https://t.me/Kestrel")));
        row.addView(telegram, new LinearLayout.LayoutParams(0, -1, 1));
        Button help = button(MobsikText.t("Как играть"), false);
        // Casts the context to Activity, so this view must be created with an Activity context or
        // the tap throws.
        help.setOnClickListener(view -> MobsikHelpActivity.open((Activity) getContext()));
        row.addView(help, new LinearLayout.LayoutParams(0, -1, 0.8f));
        Button settings = button(MobsikText.t("Настройки"), false);
        settings.setOnClickListener(view -> getContext().startActivity(new Intent(getContext(), SetupActivity.class)));
        row.addView(settings, new LinearLayout.LayoutParams(0, -1, 0.7f));
        return row;
    }

    /**
     * If no installed app can handle the URL, or the launch fails for any other reason, the error
     * is swallowed and the tap does nothing.
     */
    private void open(String url) {
        try { getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) { }
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(getContext());
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Rows keep LinearLayout's default horizontal orientation and center their children
     * vertically.
     */
    private LinearLayout row() {
        LinearLayout value = new LinearLayout(getContext());
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    /**
     * A color of -1 is opaque white as an ARGB int; dropping font padding lets text fit the tight
     * fixed row heights.
     */
    private TextView label(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Primary buttons get an accent fill with dark text, the rest a transparent fill with white
     * text. The default minimum sizes are cleared at both the TextView and View level, so layout
     * weights alone decide widths, while height stays at least 48 dp.
     */
    private Button button(String text, boolean primary) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(compact ? 12 : 16);
        button.setTextColor(primary ? ink : -1);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMaxLines(1);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(primary ? 0x33071008 : 0x33ffffff),
                shape(primary ? accent : 0, 26, 0), null));
        return button;
    }

    private ImageView icon(int resource, int tint) {
        ImageView image = new ImageView(getContext());
        image.setImageResource(resource);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A tint of 0 means no tint, so a fully transparent tint cannot be requested.
        if (tint != 0) image.setImageTintList(ColorStateList.valueOf(tint));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * The radius is in dp; a stroke color of 0 means no outline, and any other color draws a 1 dp
     * border.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(radius));
        if (stroke != 0) value.setStroke(dp(1), stroke);
        return value;
    }

    /**
     * Draws a faint full circle with an accent arc on top that starts at the top and sweeps
     * clockwise in proportion to the time left.
     */
    private final class CountdownRing extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Starts full, so the ring is complete until the first setRemaining call.
         */
        private float fraction = 1;

        CountdownRing(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dp(3));
        }

        void setRemaining(long milliseconds) {
            // The fraction is taken of a 7000 ms span and clamped to 0..1: 3500 ms gives 0.5, and
            // anything over 7000 stays full. An unchanged value returns early to avoid redrawing
            // on ticks that change nothing.
            float next = Math.max(0, Math.min(1, milliseconds / 7000f));
            if (next == fraction) return;
            fraction = next;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Half the stroke width plus 1 dp keeps the whole stroke inside the view bounds.
            float inset = paint.getStrokeWidth() / 2 + dp(1);
            float radius = Math.min(getWidth(), getHeight()) / 2f - inset;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            paint.setColor(0x33b8ef42);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(accent);
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90, 360 * fraction, false, paint);
        }
    }

    /**
     * Converts dp to pixels by screen density, rounding: 6 dp at density 2.75 is 16.5, which
     * rounds to 17.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
