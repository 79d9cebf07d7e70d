/*
 * Shows a full-screen help screen with numbered steps for playing with friends next to a streamed
 * instruction video, and keeps the video position across pauses and recreation. onCreate builds
 * the whole view tree in code. The watch button loads or resumes the video through playVideo, and
 * the prepared listener seeks to the saved position. onPause, onSaveInstanceState and onDestroy
 * capture that position and stop playback. The foreground flag, set in onResume and cleared in
 * onPause, decides whether a video that finishes preparing starts at once or waits for the user.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

public final class MobsikHelpActivity extends Activity {
    static final String VIDEO = "https://apps.example/uploads/files/2026-10/1791050134_kak-zapustit-general.mp4";
    private final int lime = 0xffb8ef42, white = 0xfff5f7f4, muted = 0xffb2c1b8;
    private VideoView video; private MediaController controls; private TextView videoStatus; private Button watch;
    /**
     * loading is true from setVideoURI until the video is prepared, fails or is paused, and it
     * blocks repeated loads. position is a millisecond offset passed to seekTo.
     */
    private boolean loading, foreground; private int position;
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(LocaleHelper.wrap(base)); }
    static void open(Activity activity) { activity.startActivity(new Intent(activity, MobsikHelpActivity.class)); }

    @Override public void onCreate(Bundle saved) { super.onCreate(saved);
        // Only the position is restored. The video is not reloaded until the user presses the
        // watch button again.
        if (saved != null) position = saved.getInt("position", 0);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff071008); root.setPadding(dp(20), dp(8), dp(20), dp(8));
        // Padding is recomputed from the dp base plus the current insets each time, so repeated
        // inset passes do not add up.
        root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(dp(20) + insets.getSystemWindowInsetLeft(), dp(8) + insets.getSystemWindowInsetTop(), dp(20) + insets.getSystemWindowInsetRight(), dp(8) + insets.getSystemWindowInsetBottom()); return insets; });
        // Width 0 with weight 1 gives the title whatever row width the fixed 100dp button leaves.
        // -2 is WRAP_CONTENT.
        LinearLayout title = row(); title.addView(text(MobsikText.t("Как играть с друзьями"), 22, white, true), new LinearLayout.LayoutParams(0, -2, 1));
        title.addView(button(MobsikText.t("Назад"), this::finish), new LinearLayout.LayoutParams(dp(100), dp(48))); root.addView(title, new LinearLayout.LayoutParams(-1, dp(52)));
        LinearLayout body = row(); body.setGravity(Gravity.TOP); root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        ScrollView stepsScroll = new ScrollView(this); stepsScroll.setFillViewport(true); stepsScroll.setBackground(surface());
        LinearLayout steps = new LinearLayout(this); steps.setOrientation(LinearLayout.VERTICAL); steps.setPadding(dp(16), dp(12), dp(16), dp(12)); stepsScroll.addView(steps);
        body.addView(stepsScroll, new LinearLayout.LayoutParams(0, -1, 1));
        step(steps, MobsikText.t("1. Подготовьте игру"), MobsikText.t("Установите игру и дождитесь загрузки файлов. У всех участников должна быть одинаковая версия."));
        step(steps, MobsikText.t("2. Создайте комнату"), MobsikText.t("Нажмите «С друзьями» → «Создать комнату». Выберите от 2 до 8 игроков. Отправьте друзьям ссылку или QR."));
        step(steps, MobsikText.t("3. Подтвердите участие"), MobsikText.t("Каждый игрок открывает страницу комнаты на сайте и нажимает «Подтвердить участие и открыть игру». Сначала входит создатель."));
        step(steps, MobsikText.t("4. Соберитесь в комнате"), MobsikText.t("Когда подключились хотя бы двое, создатель может нажать «Начать игру». Пустые места закроются автоматически."));
        step(steps, MobsikText.t("5. Начните матч"), MobsikText.t("В Generals откройте «Коллективная игра» → «Локальная сеть». Создатель создаёт игру и выбирает карту. Друзья присоединяются и нажимают «Применить», затем создатель запускает матч."));
        LinearLayout videoPage = new LinearLayout(this); videoPage.setOrientation(LinearLayout.VERTICAL); videoPage.setPadding(dp(16), dp(12), dp(16), dp(12)); videoPage.setBackground(surface());
        // With weights 1.15 against the steps panel's 1, the video panel gets about 53% of the
        // spare width (1.15 / 2.15).
        LinearLayout.LayoutParams videoLp = new LinearLayout.LayoutParams(0, -1, 1.15f); videoLp.leftMargin = dp(12); body.addView(videoPage, videoLp);
        videoPage.addView(text(MobsikText.t("Видеоинструкция"), 18, white, true));
        FrameLayout frame = new FrameLayout(this); frame.setBackgroundColor(0xff000000); LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(-1, 0, 1); frameLp.topMargin = dp(8); frameLp.bottomMargin = dp(4); videoPage.addView(frame, frameLp);
        // On completion, position resets to 0 so a replay starts from the beginning. The error
        // listener returns true to mark the error as handled, so VideoView shows no dialog of its
        // own, and it re-enables the button for a retry.
        video = new VideoView(this); video.setOnCompletionListener(player -> { position = 0; watch.setText(MobsikText.t("↻  Смотреть ещё раз")); watch.setVisibility(View.VISIBLE); videoStatus.setText(MobsikText.t("Можно вернуться в комнату и начать игру")); }); video.setOnErrorListener((player, what, extra) -> { loading = false; watch.setEnabled(true); watch.setText(MobsikText.t("Повторить загрузку видео")); watch.setVisibility(View.VISIBLE); videoStatus.setText(MobsikText.t("Видео не загрузилось. Проверьте интернет и повторите.")); return true; });
        frame.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)); controls = new MediaController(this); controls.setAnchorView(video); video.setMediaController(controls);
        videoStatus = text(MobsikText.t("Показан весь путь: от комнаты до матча"), 12, muted, false); videoStatus.setGravity(Gravity.CENTER); videoPage.addView(videoStatus, new LinearLayout.LayoutParams(-1, -2));
        // The listeners above read watch and videoStatus, which are only assigned here. They
        // cannot fire earlier, because only playVideo starts a load.
        watch = button(MobsikText.t("▶  Смотреть видео"), this::playVideo); LinearLayout.LayoutParams watchLp = new LinearLayout.LayoutParams(-1, dp(48)); watchLp.topMargin = dp(6); videoPage.addView(watch, watchLp);
        // A video that finishes preparing while the activity is in the background waits behind a
        // resume button instead of playing unseen.
        video.setOnPreparedListener(player -> { loading = false; watch.setEnabled(true); video.seekTo(position); videoStatus.setText(MobsikText.t("Пауза и перемотка — нажмите на видео")); watch.setVisibility(View.GONE); if (foreground) { video.start(); controls.show(3000); } else { watch.setVisibility(View.VISIBLE); watch.setText(MobsikText.t("Продолжить видео")); } });
        setContentView(root);
    }
    /**
     * A positive duration means the video is already prepared, so it resumes from position without
     * fetching again. Otherwise it starts a load and disables the button until the prepared or
     * error listener runs.
     */
    private void playVideo() {
        if (loading) return;
        if (video.getDuration() > 0) { video.seekTo(position); video.start(); watch.setVisibility(View.GONE); controls.show(3000); return; }
        loading = true; watch.setEnabled(false); videoStatus.setText(MobsikText.t("Загружаем видео…")); video.setVideoURI(Uri.parse(VIDEO));
    }
    @Override protected void onResume() { super.onResume(); foreground = true; }
    /**
     * If a load is still in progress, stopPlayback abandons it and loading is cleared, so the next
     * press starts a fresh load. The position is captured only from a prepared video, so an
     * earlier saved value is kept.
     */
    @Override protected void onPause() { foreground = false; if (video != null) { if (video.getDuration() > 0) position = video.getCurrentPosition(); video.pause(); if (loading) { video.stopPlayback(); loading = false; } watch.setEnabled(true); watch.setVisibility(View.VISIBLE); watch.setText(MobsikText.t("Продолжить видео")); } if (controls != null) controls.hide(); super.onPause(); }
    /**
     * Uses the live position once the video is prepared, otherwise the stored field.
     */
    @Override protected void onSaveInstanceState(Bundle out) { out.putInt("position", video == null || video.getDuration() <= 0 ? position : video.getCurrentPosition()); super.onSaveInstanceState(out); }
    /**
     * Releases the media player when the activity is destroyed.
     */
    @Override protected void onDestroy() { if (video != null) video.stopPlayback(); super.onDestroy(); }
    private void step(LinearLayout p, String head, String body) { TextView h=text(head,16,lime,true); h.setPadding(0,dp(8),0,dp(4)); p.addView(h); p.addView(text(body,14,white,false)); }
    private LinearLayout row() { LinearLayout r=new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    private TextView text(String s,int size,int color,boolean bold) { TextView t=new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setTypeface(Typeface.create("sans-serif", bold?Typeface.BOLD:Typeface.NORMAL)); return t; }
    private Button button(String s, Runnable r) { Button b=new Button(this); b.setText(s); b.setTextSize(13); b.setAllCaps(false); b.setTextColor(0xff071008); b.setBackgroundTintList(ColorStateList.valueOf(lime)); b.setOnClickListener(v->r.run()); return b; }
    private GradientDrawable surface() { GradientDrawable d=new GradientDrawable(); d.setColor(0xff14251c); d.setCornerRadius(dp(18)); d.setStroke(dp(1),0x66b8ef42); return d; }
    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(20) gives 55 and
     * dp(18) gives round(49.5) = 50.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
