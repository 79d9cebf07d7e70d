/*
 * Runs the game-data installation as a foreground service on one worker thread. onStartCommand
 * starts deliver unless a run is already active. deliver reads the bundled manifest, checks free
 * space, downloads the archive through GameDelivery, verifies it, unpacks it and copies the
 * bundled runtime assets. Every step goes through publish, which stores the latest Snapshot in the
 * static state, updates the notification and calls the static listener on the main thread. A
 * failure becomes a user message via message() and a journal event, and in every case the run flag
 * clears and the service stops itself.
 */
package com.obtebex.zerohour;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads, verifies and installs the game data in the foreground, one run at a time, and
 * publishes each step to the launcher and to its notification.
 */
public final class GameDeliveryService extends Service {
    /**
     * Called on the main thread with each Snapshot that publish posts.
     */
    interface Listener { void update(Snapshot snapshot); }

    /**
     * One published step: the stage name, done out of total for that stage, the speed as reported
     * by the caller, and a message that only the error stage fills.
     */
    static final class Snapshot {
        final String stage, message;
        final long done, total, speed;
        Snapshot(String stage, long done, long total, long speed, String message) {
            this.stage = stage; this.done = done; this.total = total; this.speed = speed; this.message = message;
        }
    }

    private static final String CHANNEL = "game-delivery";
    /**
     * The same id serves startForeground and every notify, so each publish replaces one
     * notification instead of adding new ones.
     */
    private static final int NOTIFICATION = 15_681;
    /**
     * Used only to turn the missing free space into gigabytes for the error text.
     */
    private static final long GIB = 1024L * 1024L * 1024L;
    /** Read and written on the main thread. */
    static Listener listener;
    /**
     * Volatile because the worker writes it and the launcher reads it on the main thread; it
     * starts as an idle snapshot with no progress.
     */
    static volatile Snapshot state = new Snapshot("idle", 0, 0, 0, "");
    /**
     * Set before the worker starts and cleared in deliver's finally block; busy() exposes it.
     */
    private static volatile boolean running;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The current run's thread, interrupted when the service is destroyed.
     */
    private Thread worker;

    static boolean busy() { return running; }

    /** The game-data manifest bundled with the app. */
    static JSONObject config(Context context) throws IOException, JSONException {
        // The whole asset is read into memory and parsed as UTF-8 JSON; the stream closes even
        // when parsing throws.
        try (InputStream input = context.getAssets().open("gamedata-manifest.json")) {
            return new JSONObject(new String(read(input), StandardCharsets.UTF_8));
        }
    }

    /**
     * Top-level size, sha256 and unpacked describe the archive, and each "files" entry becomes an
     * Item in manifest order; any missing key throws JSONException.
     */
    static GameDelivery delivery(JSONObject config) throws JSONException {
        List<GameDelivery.Item> files = new ArrayList<>();
        JSONArray list = config.getJSONArray("files");
        for (int index = 0; index < list.length(); index++) {
            JSONObject file = list.getJSONObject(index);
            files.add(new GameDelivery.Item(file.getString("path"), file.getLong("size"), file.getString("sha256")));
        }
        return new GameDelivery(config.getLong("size"), config.getString("sha256"), config.getLong("unpacked"), files);
    }

    static File gameRoot(Context context) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the folder
        // then falls back to internal app storage.
        return new File(base != null ? base : context.getFilesDir(), "GameData");
    }

    /** Copies the bundled gamedata/ assets that are missing from the game folder or differ there. */
    static synchronized void ensureRuntime(Context context, File root) throws IOException {
        // The class-level lock keeps two callers from writing the same asset files at the same
        // time.
        copyAssets(context, "gamedata", root);
    }

    /**
     * AssetManager.list gives the children of a folder and an empty array for a file, so an empty
     * or null list is treated as a file to copy. For example, "gamedata/Data/English/generals.str"
     * lands at root/Data/English/generals.str.
     */
    private static void copyAssets(Context context, String path, File target) throws IOException {
        String[] names = context.getAssets().list(path);
        if (names == null || names.length == 0) {
            byte[] content;
            try (InputStream input = context.getAssets().open(path)) { content = read(input); }
            // Skips the write when the file already matches byte for byte; comparing lengths first
            // avoids reading a file that cannot match.
            if (target.isFile() && target.length() == content.length
                    && Arrays.equals(Files.readAllBytes(target.toPath()), content)) return;
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
                throw new IOException(MobsikText.t("Не удалось создать папку ресурсов"));
            // The whole file is overwritten; a write error is rethrown with a user-facing message
            // and the original as cause.
            try (FileOutputStream output = new FileOutputStream(target)) { output.write(content); }
            catch (IOException e) { throw new IOException(MobsikText.t("Не удалось установить ресурсы игры"), e); }
            return;
        }
        // Mirrors the asset tree: each child is joined with "/" for the asset path and as a child
        // File on disk.
        for (String name : names) copyAssets(context, path + "/" + name, new File(target, name));
    }

    /**
     * Reads to end of stream in 64 KiB chunks and keeps everything in memory; the caller owns and
     * closes the stream.
     */
    static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        return output.toByteArray();
    }

    /**
     * Nothing binds to this service; it is driven by start intents and the static fields.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                MobsikText.t("Загрузка Generals"), NotificationManager.IMPORTANCE_LOW));
        // Goes foreground on every start, before the busy check, so a repeated start also posts
        // the notification.
        startForeground(NOTIFICATION, notification(MobsikText.t("Подготовка загрузки"), 0, 0),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // A start during an active run only returns. START_NOT_STICKY means the system does not
        // restart a killed service, so a new run begins only when the service is started again.
        if (running) return START_NOT_STICKY;
        running = true;
        worker = new Thread(this::deliver, "Generals-delivery");
        worker.start();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Interrupts the worker; a run that ends in InterruptedIOException gets the paused
        // message.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    private void deliver() {
        // Created before the try so the catch block can still record the failure.
        MobsikDownloadJournal journal = new MobsikDownloadJournal(this);
        try {
            JSONObject config = config(this);
            GameDelivery delivery = delivery(config);
            File root = gameRoot(this);
            // The archive sits next to the game folder, so both share one parent and one
            // free-space check.
            File archive = new File(root.getParentFile(), "GameData.zip");
            if (!root.getParentFile().isDirectory() && !root.getParentFile().mkdirs())
                throw new IOException(MobsikText.t("Папка игры недоступна. Проверьте хранилище и повторите."));
            // The archive, the unpacked files and 128 MiB to spare, less what is already downloaded.
            long needed = delivery.archiveSize + delivery.unpackedSize + 128L * 1024L * 1024L
                    - Math.min(archive.length(), delivery.archiveSize);
            // Example: a 2 GiB archive, 3 GiB unpacked and 1 GiB already downloaded need 2 + 3 +
            // 0.125 − 1 = 4.125 GiB. With 3 GiB free, the text shows 1.1 GB; Locale.ROOT keeps the
            // dot as the decimal mark. Math.min keeps a partial file longer than the archive from
            // adding credit.
            long free = new StatFs(root.getParentFile().getPath()).getAvailableBytes();
            if (free < needed) throw new IOException(String.format(Locale.ROOT,
                    MobsikText.t("Для установки нужно ещё %.1f ГБ свободного места. Освободите память и повторите."),
                    (needed - free) / (double) GIB));
            // optLong gives 0 when the manifest has no fileId.
            journal.metadata(config.optLong("fileId"));
            // Starts from the bytes already on disk, so a resumed run shows its partial progress
            // at once.
            publish("download", archive.length(), delivery.archiveSize, 0, "");
            // The events object forwards progress to publish, and connectivity, events and the
            // integrity report to the journal; the integrity call also passes the manifest archive
            // size.
            delivery.download(config.getString("url"), archive, this::progress, GameDeliveryService::resolve,
                    new GameDelivery.DownloadEvents() {
                        @Override public void progress(String phase, long done, long total, long rate) {
                            GameDeliveryService.this.progress(phase, done, total, rate);
                        }
                        @Override public boolean online() { return journal.online(); }
                        @Override public void event(String code, String detail) { journal.event(code, detail); }
                        @Override public String integrity(String finalHost, String expectedSha, String actualSha,
                                                          long bytes, int checks, int resumes) throws Exception {
                            return journal.integrity(finalHost, expectedSha, actualSha, delivery.archiveSize,
                                    bytes, checks, resumes);
                        }
                    });
            // Each new stage resets done to 0 against its own total: archive bytes for verify,
            // unpacked bytes for extract.
            publish("verify", 0, delivery.archiveSize, 0, "");
            delivery.verifyArchive(archive);
            publish("extract", 0, delivery.unpackedSize, 0, "");
            delivery.install(archive, root, this::progress);
            // Runs after install, so bundled assets that differ from the unpacked ones are written
            // last.
            ensureRuntime(this, root);
            journal.event("install_ready", "files=" + delivery.files.size());
            publish("ready", delivery.unpackedSize, delivery.unpackedSize, 0, "");
        } catch (Exception e) {
            // The user message comes from the exception itself, while the journal gets the class
            // name and raw message.
            String message = message(e);
            journal.event("delivery_failed", e.getClass().getSimpleName() + " " + e.getMessage());
            publish("error", 0, 0, 0, message);
        } finally {
            // Cleared on the worker before the stop is posted. STOP_FOREGROUND_DETACH leaves the
            // last ready or error notification on screen after the service stops.
            running = false;
            ui.post(() -> {
                stopForeground(STOP_FOREGROUND_DETACH);
                stopSelf();
            });
        }
    }

    /** A JSON answer on the archive address names the actual download link. */
    static String resolve(String body) throws IOException {
        // Text that is not JSON gives invalid_resolver, and a missing or empty "url" gives
        // resolver_empty; message() maps both.
        String url;
        try { url = new JSONObject(body).optString("url"); }
        catch (JSONException e) { throw new MobsikDownload.Failure("invalid_resolver"); }
        if (url.isEmpty()) throw new MobsikDownload.Failure("resolver_empty");
        return url;
    }

    /** The user's message for a failure: MobsikDownload's codes are mapped, the other messages are already shown as they are. */
    static String message(Exception e) {
        // Exception types are checked before codes. The code is Failure.code or the raw message,
        // and String.valueOf turns a null message into "null".
        if (e instanceof InterruptedIOException) return MobsikText.t("Загрузка приостановлена. Нажмите «Повторить» для продолжения.");
        if (e instanceof ZipException) return MobsikText.t("Не удалось распаковать архив. Откройте настройки и отправьте отчёт.");
        if (e instanceof EOFException) return MobsikText.t("Связь прервалась. Нажмите «Повторить» - загрузка продолжится.");
        String code = e instanceof MobsikDownload.Failure ? ((MobsikDownload.Failure) e).code : String.valueOf(e.getMessage());
        switch (code) {
            case "https_required": return MobsikText.t("Ссылка на файл должна использовать HTTPS");
            case "invalid_url": case "invalid_resolver": return MobsikText.t("Некорректный ответ сайта");
            case "redirect_missing": case "resolver_empty": return MobsikText.t("Сайт не передал ссылку на архив");
            case "redirect_limit": return MobsikText.t("Сайт возвращает слишком много перенаправлений");
            case "link_expired": return MobsikText.t("Файлы игры пока недоступны на сайте. Повторите позже.");
            case "range_mismatch": return MobsikText.t("Сервер вернул неверную часть архива");
            case "range_len_mismatch": return MobsikText.t("Размер архива превышает ожидаемый");
            case "file_changed": return MobsikText.t("На сайте находится другой архив. Ожидается пакет Generals v1.");
            case "integrity_stop": return MobsikText.t("Архив на сайте изменился. Обновите приложение.");
            case "file_corrupt_server": return MobsikText.t("Архив не прошёл проверку. Отчёт сохранён. Повторите позже.");
            case "storage_unavailable": return MobsikText.t("Хранилище планшета недоступно");
            case "connection_lost": return MobsikText.t("Связь прервалась. Нажмите «Повторить» - загрузка продолжится.");
            case "paused": return MobsikText.t("Загрузка приостановлена. Нажмите «Повторить» для продолжения.");
            default:
                // server_busy is rewritten to "HTTP 503" so it reaches the HTTP branch; for
                // example "HTTP 404" becomes the site text with "404" inserted.
                if (code.startsWith("hash_")) return MobsikText.t("Не удалось прочитать архив. Проверьте память устройства и повторите.");
                if (code.equals("server_busy")) code = "HTTP 503";
                if (code.startsWith("HTTP ")) return MobsikText.t("Сайт временно не отдаёт файл (HTTP ")
                        + code.substring(5) + MobsikText.t("). Повторите позже.");
                // Unmapped Failure codes and null messages get the generic text, so a raw code is
                // never shown to the user.
                if (e instanceof MobsikDownload.Failure || e.getMessage() == null)
                    return MobsikText.t("Не удалось подготовить игру. Повторите попытку.");
                if (e instanceof java.net.UnknownHostException || e instanceof java.net.SocketException)
                    return MobsikText.t("Связь прервалась. Нажмите «Повторить» - загрузка продолжится.");
                // Any remaining message, such as the free-space text built in deliver, is shown
                // unchanged.
                return e.getMessage();
        }
    }

    private void progress(String phase, long done, long total, long rate) {
        publish(phase, done, total, rate, "");
    }

    /**
     * Called from the worker: the Notification is built here, while notify and the listener call
     * are posted to the main thread. An unknown stage such as "error" uses the message as the
     * title.
     */
    private void publish(String stage, long done, long total, long speed, String message) {
        Snapshot snapshot = new Snapshot(stage, done, total, speed, message);
        state = snapshot;
        String text;
        switch (stage) {
            case "download": text = MobsikText.t("Скачиваем Generals"); break;
            case "waiting": text = MobsikText.t("Ожидаем соединение"); break;
            case "verify": text = MobsikText.t("Проверяем файлы Generals"); break;
            case "extract": text = MobsikText.t("Распаковываем Generals"); break;
            case "ready": text = MobsikText.t("Игра готова"); break;
            default: text = message; break;
        }
        Notification notification = notification(text, done, total);
        ui.post(() -> {
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification);
            if (listener != null) listener.update(snapshot);
        });
    }

    private Notification notification(String text, long done, long total) {
        // Tapping opens the launcher; CLEAR_TOP brings an existing launcher to the front instead
        // of stacking a second one.
        Intent open = new Intent(this, GeneralsLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.mobsik_game_icon)
                .setContentTitle(text)
                .setContentText(MobsikText.t("Нажмите, чтобы открыть лаунчер"))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOnlyAlertOnce(true);
        // Progress is scaled to 0..1000 and capped at total. Example: 750 of 3000 gives 250. A
        // total of 0 shows no bar.
        if (total > 0) builder.setProgress(1000, (int) (Math.min(done, total) * 1000 / total), false);
        return builder.build();
    }
}
