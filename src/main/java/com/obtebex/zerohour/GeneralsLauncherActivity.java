/*
 * Shows a fullscreen preloader that checks whether the game files are installed, offers or tracks
 * their download through GameDeliveryService, and then runs a short countdown before opening
 * GeneralsZHActivity. onStart registers a snapshot listener and calls refresh, which either
 * renders the service's current stage or checks the files on a background thread. The countdown
 * runs only while the activity is resumed, the game is ready and no update dialog is open. Each
 * place that ends the countdown pauses it and removes the tick callback. In room mode the launcher
 * falls back to the room screen if the room connection has dropped.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class GeneralsLauncherActivity extends Activity {
  private GeneralsPreloaderView view;
  /**
   * Holds the remaining launch time across pauses; onSaveInstanceState stores it and onCreate
   * restores it.
   */
  private final LaunchCountdown countdown = new LaunchCountdown();
  /**
   * True between onStart and onStop; background results and service snapshots are dropped while it
   * is false.
   */
  private boolean started;
  private boolean resumed;
  private boolean gameReady;
  /**
   * Per-instance flags, so a recreated activity checks for updates again and may show the prompt
   * once more.
   */
  private boolean updatesChecked;
  private boolean updatePromptShown;
  private boolean updateDialogOpen;
  /**
   * Language the UI was built with; onResume recreates the activity when the effective language
   * differs.
   */
  private String renderedLanguage;
  /**
   * Frame loop for the countdown, with the same three guards as resumeCountdown so a stale post
   * does nothing.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!resumed || !gameReady || updateDialogOpen) return;
      long now = SystemClock.elapsedRealtime();
      if (countdown.consume(now)) {
        // In room mode a dropped room connection replaces the launch with a failure screen whose
        // action returns to the room list.
        if (getIntent().getBooleanExtra("mobsik_room", false) && !MobsikRoomClient.INSTANCE.connected) {
          view.fail(
            MobsikText.t("Комната закрыта"),
            MobsikRoomClient.INSTANCE.status,
            () -> {
              MobsikRoomClient.INSTANCE.close();
              startActivity(new Intent(GeneralsLauncherActivity.this, MobsikRoomActivity.class));
              finish();
            }
          );
          return;
        }
        view.ready();
        startActivity(new Intent(GeneralsLauncherActivity.this, GeneralsZHActivity.class));
        finish();
      } else {
        view.countdown(
          MobsikText.t("Запуск через"),
          countdown.remaining(now)
        );
        // Reposts itself for the next animation frame, so the remaining time is redrawn about once
        // per frame until consume returns true.
        view.postOnAnimation(this);
      }
    }
  };
  /**
   * Shared through a static field on the service, so at most one launcher receives snapshots at a
   * time.
   */
  private final GameDeliveryService.Listener updates = this::render;

  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(LocaleHelper.wrap(base));
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    renderedLanguage = LocaleHelper.effectiveLanguage(this);
    MobsikBugReports.resume(this);
    MobsikDownloadJournal.resume(this);
    if (state != null) {
      // When the saved bundle has no value, the countdown restarts from 7000 ms.
      countdown.restore(state.getLong("countdownRemaining", 7000L));
    }
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    try {
      JSONObject preloader = new JSONObject()
        .put("logoText", "KESTREL")
        .put("logoSubtitle", "GENERALS • ZERO HOUR")
        .put("editionText", MobsikText.t("РУССКАЯ ВЕРСИЯ"))
        .put("showStorefront", true)
        .put("relatedCardsEnabled", true)
        .put("showFooterLinks", true)
        .put("remoteInteractiveWait", false)
        .put("accentHex", "#B8EF42")
        .put("cardHex", "#14251C")
        .put("backgroundMedia", "image")
        .put("backgroundAsset", "launcher/generals-background.png")
        .put("backgroundMotion", "still")
        .put("readyTip", MobsikText.t("Игра запустится автоматически"))
        .put("downloadHint", MobsikText.t("Можно свернуть приложение - загрузка продолжится."));
      JSONObject config = new JSONObject()
        .put("title", "Command & Conquer\nGenerals: Zero Hour")
        .put("platformID", "ANDROID")
        .put("catalogNewsID", "15681")
        .put("storefrontTitle", MobsikText.t("Похожие приложения"))
        .put("storeUrl", "https://shelf.example/")
        .put("storeLabel", "Shelf.Example")
        .put("telegramUrl", "https://t.me/Kestrel")
        .put("telegramLabel", "Telegram · Kestrel")
        .put("discId", MobsikText.t("Кампания • Схватка • Поединок"))
        .put("tip", MobsikText.t("Ваш штаб готовится к бою"))
        .put("preloader", preloader);
      // Room mode passes null instead of openRooms.
      setContentView(view = new GeneralsPreloaderView(
        this,
        config,
        getIntent().getBooleanExtra("mobsik_room", false) ? null : this::openRooms
      ));
    } catch (Exception e) {
      // On a JSON failure view stays null, so onStart and render skip all view work and only this
      // text is shown.
      TextView failed = new TextView(this);
      failed.setText(MobsikText.t("Не удалось открыть лаунчер: ") + e.getMessage());
      setContentView(failed);
    }
  }

  private void openRooms() {
    // Stops the countdown just as onPause does, so the game cannot launch underneath the room
    // screen.
    resumed = false;
    countdown.pause(SystemClock.elapsedRealtime());
    if (view != null) view.removeCallbacks(tick);
    startActivity(new Intent(this, MobsikRoomActivity.class));
  }

  @Override protected void onStart() {
    super.onStart();
    started = true;
    // Registered before the null-view check, so the listener is set even when the preloader failed
    // to build.
    GameDeliveryService.listener = updates;
    if (view == null) return;
    view.start();
    refresh();
  }

  @Override protected void onStop() {
    started = false;
    // Cleared only if still ours, because another launcher instance may have registered its
    // listener since.
    if (GameDeliveryService.listener == updates) GameDeliveryService.listener = null;
    if (view != null) view.stop();
    super.onStop();
  }

  @Override protected void onResume() {
    super.onResume();
    String current = LocaleHelper.effectiveLanguage(this);
    if (!current.equals(renderedLanguage)) {
      // Returns before resumed is set, so the old instance never restarts its countdown.
      recreate();
      return;
    }
    MobsikText.language(renderedLanguage);
    resumed = true;
    if (!updatesChecked) {
      updatesChecked = true;
      // The first resume runs the network check; later resumes only reuse its cached result
      // through showUpdateIfReady.
      MobsikGameUpdates.check(this, this::showUpdateIfReady);
    } else {
      showUpdateIfReady();
    }
    resumeCountdown();
  }

  @Override protected void onPause() {
    resumed = false;
    countdown.pause(SystemClock.elapsedRealtime());
    if (view != null) view.removeCallbacks(tick);
    super.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    state.putLong("countdownRemaining", countdown.remaining(SystemClock.elapsedRealtime()));
    super.onSaveInstanceState(state);
  }

  private void resumeCountdown() {
    if (!resumed || !gameReady || updateDialogOpen) return;
    countdown.resume(SystemClock.elapsedRealtime());
    // Removing pending ticks before running one keeps a single frame loop alive.
    if (view != null) view.removeCallbacks(tick);
    tick.run();
  }

  private void showUpdateIfReady() {
    if (
      !resumed || isFinishing() || isDestroyed() ||
      updateDialogOpen || updatePromptShown ||
      getIntent().getBooleanExtra("mobsik_room", false)
    ) return;
    String version = MobsikGameUpdates.pending(this);
    // MobsikGameUpdates.pending returns an empty string when no newer version is waiting.
    if (version.isEmpty()) return;
    updateDialogOpen = true;
    countdown.pause(SystemClock.elapsedRealtime());
    if (view != null) view.removeCallbacks(tick);
    MobsikDialog dialog = new MobsikDialog.Builder(this)
      .setTitle(MobsikText.t("Доступно обновление"))
      .setMessage(MobsikText.t(
        "Generals: Zero Hour\nНовая версия: "
      ) + version)
      .setPositiveButton(MobsikText.t("Обновить"), (d, w) -> {
        // Keeps the dismiss listener's resumeCountdown from launching the game while the browser
        // opens.
        resumed = false;
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
            "https://shelf.example/games/15681-generals-zero-hour.html#updatelink"
          )));
        } catch (ActivityNotFoundException error) {
          // No browser could open the link, so the countdown resumes as if the user had chosen
          // later.
          resumed = true;
          MobsikDialog.notice(
            this,
            MobsikText.t("Установите браузер для загрузки обновления")
          );
          resumeCountdown();
        }
      })
      .setNegativeButton(MobsikText.t("Позже"), (d, w) -> {
      })
      .create();
    // Posted rather than called directly so the dismissal finishes before the countdown restarts.
    dialog.setOnDismissListener(d -> {
      updateDialogOpen = false;
      GeneralsLauncherActivity.this.view.post(GeneralsLauncherActivity.this::resumeCountdown);
    });
    // Set before showing so that a later resume cannot stack a second prompt.
    updatePromptShown = true;
    dialog.show();
  }

  private void refresh() {
    // The language-preparation failure flag from the intent wins over every other state; its retry
    // opens the game activity anyway.
    if (getIntent().getBooleanExtra("language_prepare_failed", false)) {
      view.fail(
        MobsikText.t("Не удалось подготовить язык игры"),
        MobsikText.t(
          "Проверьте свободное место и повторите. Если ошибка останется, отправьте отчёт из настроек."
        ),
        () -> {
          startActivity(new Intent(this, GeneralsZHActivity.class));
          finish();
        }
      );
      return;
    }
    if (gameReady) {
      resumeCountdown();
      return;
    }
    // A download in progress or a failed one is shown from the service snapshot without checking
    // the files again.
    if (GameDeliveryService.busy() || "error".equals(GameDeliveryService.state.stage)) {
      render(GameDeliveryService.state);
      return;
    }
    view.stage(MobsikText.t("Проверяем игру"), MobsikText.t("Проверка установленных файлов"));
    new Thread(() -> {
      try {
        GameDelivery d = GameDeliveryService.delivery(GameDeliveryService.config(this));
        boolean ready = d.ready(GameDeliveryService.gameRoot(this));
        // The runtime is prepared only when the files are complete.
        if (ready) GameDeliveryService.ensureRuntime(this, GameDeliveryService.gameRoot(this));
        runOnUiThread(() -> {
          // The check may finish after onStop; its result is dropped then and the next onStart
          // calls refresh again.
          if (!started) return;
          if (ready) showReady();
          else view.prompt(
            MobsikText.t("Скачать игру"),
            String.format(
              Locale.ROOT,
              MobsikText.t(
                "Архив %.2f ГБ. Для установки нужно %.1f ГБ свободного места."
              ),
              d.archiveSize / (1024.0 * 1024.0 * 1024.0),
              (d.archiveSize + d.unpackedSize + 128L * 1024L * 1024L) / (1024.0 * 1024.0 * 1024.0)
            ),
            MobsikText.t("Скачать игру"),
            this::download
          );
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (started) view.fail(
            MobsikText.t("Не удалось проверить файлы"),
            String.valueOf(e.getMessage()),
            this::refresh
          );
        });
      }
    }, "generals-check").start();
  }

  private void download() {
    // Progress comes back as snapshots through the registered listener into render.
    startForegroundService(new Intent(this, GameDeliveryService.class));
  }

  private void showReady() {
    // Both refresh and a "ready" snapshot can call this; only the first call starts the countdown.
    if (gameReady) return;
    gameReady = true;
    resumeCountdown();
  }

  private void render(GameDeliveryService.Snapshot s) {
    // While the language failure flag is set, snapshots never overwrite its failure screen.
    if (!started || view == null || getIntent().getBooleanExtra("language_prepare_failed", false)) return;
    switch (s.stage) {
      case "ready": showReady(); break;
      case "download":
        view.download(1, 1, s.done, s.total, s.speed);
        break;
      case "verify":
        view.stage(MobsikText.t("Проверяем архив"), MobsikText.t("Проверка целостности перед установкой"));
        break;
      case "extract":
        view.stage(
          MobsikText.t("Распаковываем игру"),
          s.total > 0 ? (s.done * 100 / s.total) + MobsikText.t("% • Проверяем каждый файл")
                      : MobsikText.t("Подготовка файлов")
        );
        break;
      case "waiting": view.stage(MobsikText.t("Ожидаем соединение"), MobsikText.t("Загрузка продолжится автоматически")); break;
      // Retrying restarts the delivery service, which resumes from the error stage.
      case "error": view.fail(MobsikText.t("Подготовка приостановлена"), s.message, this::download); break;
      default: view.stage(MobsikText.t("Подготавливаем игру"), MobsikText.t("Это займёт немного времени")); break;
    }
  }
}
