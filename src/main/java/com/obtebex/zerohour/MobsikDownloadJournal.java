/*
 * Keeps a small on-disk journal of download events and integrity reports and delivers them to two
 * HTTPS telemetry endpoints. Each queue is a JSON array in the no-backup files directory that is
 * rewritten whole through a temporary file, and every read-modify-write runs under the shared
 * LOCK. Callers add items with event or integrity, and schedule then arms a JobScheduler job whose
 * worker calls flush and pending. resume re-arms that job when work is left. The single daemon
 * WORKER thread runs queue writes and job work off the caller's thread.
 */
package com.obtebex.zerohour;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobsikDownloadJournal {
    /**
     * With one thread, queued writes and job runs execute one at a time in submission order, and
     * daemon status keeps the thread from holding the process open.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Generals-download-journal");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Job id used by schedule; scheduling again with the same id replaces the pending job instead
     * of adding a second one.
     */
    static final int JOB = 15_681_026;
    static final String INTEGRITY = "https://telemetry.example/engine/ajax/controller.php?mod=app_integrity_report";
    static final String LOG = "https://telemetry.example/api/app_log.php";
    /**
     * Guards every load-modify-save cycle on both queue files. Java monitors are reentrant, so
     * remove can run inside a block that already holds this lock, as it does in integrity and
     * flush.
     */
    private static final Object LOCK = new Object();
    final Context app;
    /**
     * Keeps the application context, so a journal built from a service or activity does not hold
     * on to that component.
     */
    MobsikDownloadJournal(Context context) { app = context.getApplicationContext(); }
    /**
     * Null becomes an empty string. The text passes through MobsikDownload.safe and is then cut to
     * at most limit characters, e.g. limit 240 keeps characters 0 to 239.
     */
    static String clean(String value, int limit) {
        String safe = MobsikDownload.safe(value == null ? "" : value);
        return safe.substring(0, Math.min(limit, safe.length()));
    }

    /**
     * SUPPORTED_ABIS[0] is the device's most preferred ABI.
     */
    JSONObject device() throws JSONException { return new JSONObject()
            .put("sdk", Build.VERSION.SDK_INT).put("abi", Build.SUPPORTED_ABIS[0]).put("model", Build.MODEL); }

    /**
     * True only when the active network reports the INTERNET capability. A missing manager, no
     * active network or no capabilities all give false, and flush then sends nothing.
     */
    boolean online() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    /**
     * Wi-Fi is tested before cellular, so a network reporting both transports is labelled wifi.
     * Anything else, or no network at all, is other.
     */
    String network() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        if (capabilities == null) return "other";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        return "other";
    }
    /**
     * The queue name selects the file, e.g. "events" maps to download-events.json.
     */
    File file(String queue) { return new File(app.getNoBackupFilesDir(), "download-" + queue + ".json"); }
    /**
     * A missing file yields an empty array. A file over 1,048,576 bytes (1 MiB) fails with
     * journal_too_large instead of being parsed.
     */
    JSONArray load(String queue) throws Exception {
        File file = file(queue); JSONArray array = new JSONArray();
        if (file.isFile()) try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 1_048_576) throw new IOException("journal_too_large");
                output.write(buffer, 0, read);
            }
            array = new JSONArray(output.toString("UTF-8"));
        }
        // The cutoff is 604,800 seconds (seven days) before now, in epoch seconds. Entries without
        // ts read as 0 and are dropped, and the pruned array reaches disk only on the next save.
        JSONArray fresh = new JSONArray(); long limit = System.currentTimeMillis() / 1000 - 604_800;
        for (int index = 0; index < array.length(); index++) if (array.getJSONObject(index).optLong("ts") >= limit) fresh.put(array.getJSONObject(index));
        return fresh;
    }
    /**
     * The data is written to a .tmp sibling and synced before the rename, so the target holds
     * either its old content or the complete new array. A failed rename throws
     * journal_save_failed.
     */
    void save(String queue, JSONArray array) throws Exception {
        File file = file(queue), temporary = new File(file + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(array.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (!temporary.renameTo(file)) throw new IOException("journal_save_failed");
    }
    /**
     * Before appending, this keeps only the newest limit-minus-one stored items, so the queue
     * never exceeds limit. With limit 100 and 100 stored items, copying starts at index 1, leaving
     * 99 old items plus the new one.
     */
    void enqueue(String queue, JSONObject item, int limit) throws Exception {
        synchronized (LOCK) {
            JSONArray array = load(queue), fresh = new JSONArray();
            for (int index = Math.max(0, array.length() - limit + 1); index < array.length(); index++) fresh.put(array.getJSONObject(index));
            fresh.put(item);
            save(queue, fresh);
        }
    }
    void remove(String queue, Set<String> identifiers) throws Exception {
        synchronized (LOCK) {
            JSONArray array = load(queue), fresh = new JSONArray();
            // Events are matched by id and integrity reports by report_id. Items whose key is not
            // in identifiers are kept.
            String key = queue.equals("events") ? "id" : "report_id";
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                if (!identifiers.contains(item.optString(key))) fresh.put(item);
            }
            save(queue, fresh);
        }
    }
    /**
     * Sends body as fixed-length UTF-8 JSON and returns the parsed reply. Redirects are not
     * followed, so a 3xx response falls outside 200..299 and throws like any other non-2xx code.
     */
    JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try { connection.setConnectTimeout(20_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json"); connection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int code = connection.getResponseCode(); if (code < 200 || code >= 300) throw new IOException("telemetry_HTTP_" + code);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Reply bodies are capped at 64 KiB.
                    if (output.size() + read > 65_536) throw new IOException("telemetry_reply_large");
                    output.write(buffer, 0, read); }
                JSONObject reply = new JSONObject(output.toString("UTF-8"));
                // A 2xx reply still fails unless its JSON has ok set to true, so callers count
                // only an accepted reply as delivered.
                if (!reply.optBoolean("ok")) throw new IOException("telemetry_not_accepted");
                return reply;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Records the message in MobsikDiagnostics at once, then queues it on WORKER so the caller
     * never waits for disk. A persistence failure is only logged.
     */
    void event(String message, String detail) {
        MobsikDiagnostics.record(app, message, clean(detail, 500));
        WORKER.execute(() -> {
            try {
                // The events queue holds at most 100 items. file_id is the last stored identifier
                // as text, or "0" if metadata has never received a positive one.
                enqueue("events", new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("ts", System.currentTimeMillis() / 1000).put("area", "download")
                        .put("news_id", "15681")
                        .put("file_id", String.valueOf(app.getSharedPreferences("download-journal", Context.MODE_PRIVATE)
                                .getLong("file_id", 0L)))
                        .put("message", clean(message, 240))
                        .put("detail", clean(detail, 2_000)), 100);
                schedule();
            } catch (Exception e) { Log.w("GeneralsDownload", "Journal persistence failed: " + e.getClass().getSimpleName()); }
        });
    }

    /**
     * Zero and negative identifiers are ignored. Storing a new id reschedules the job, so reports
     * held back for lack of a file id can go out.
     */
    void metadata(long identifier) {
        if (identifier > 0L) {
            app.getSharedPreferences("download-journal", Context.MODE_PRIVATE).edit()
                    .putLong("file_id", identifier).apply();
            schedule();
        }
    }

    /**
     * Returns "stop", "retry" or a mirror URL string. The report is saved to the integrity queue
     * (at most 50 items) before any send, so it survives a failed or skipped post and flush can
     * deliver it later.
     */
    String integrity(String host, String expected, String actual, long expectedBytes, long actualBytes,
                     int attempt, int resumes) throws Exception {
        long fileId = app.getSharedPreferences("download-journal", Context.MODE_PRIVATE).getLong("file_id", 0L);
        JSONObject report = new JSONObject().put("report_id", UUID.randomUUID().toString()).put("news_id", 15681)
                .put("file_id", fileId).put("file_name", "Generals-Zero-Hour-RU-GameData-v1.zip")
                .put("url_host", clean(host, 255)).put("expected_sha256", expected).put("actual_sha256", actual)
                .put("expected_size", expectedBytes).put("actual_size", actualBytes).put("attempt", attempt)
                .put("resumed", resumes > 0).put("resume_count", resumes).put("network", network())
                .put("app_version", "1.4.0-zhloader.36-match-survival").put("device", device())
                .put("ts", System.currentTimeMillis() / 1000);
        enqueue("integrity", report, 50);
        schedule();
        // Without a file id the report stays queued and no post is tried. flush and pending
        // likewise wait for a positive id.
        if (fileId <= 0L) {
            event("integrity_metadata_missing", "news=15681 file=cache_hidden");
            return "retry";
        }
        // Holding LOCK keeps flush from sending the same queued report at the same time.
        synchronized (LOCK) {
            try {
                JSONObject reply = post(INTEGRITY, report);
                // Only the confirmed report is removed. On any failure it stays queued.
                remove("integrity", Collections.singleton(report.getString("report_id")));
                // The server decides whether to stop, retry, or retry from a mirror URL.
                String action = reply.optString("action", "retry");
                if ("stop".equals(action)) return "stop";
                // Any action other than stop or retry_mirror, including a missing one, means
                // retry.
                if (!"retry_mirror".equals(action)) return "retry";
                try {
                    // An IOException from checked is reported as invalid_mirror. Other exceptions
                    // fall to the outer catch.
                    return new MobsikDownload(false).checked(reply.optString("url")).toString();
                } catch (IOException e) {
                    event("invalid_mirror", "HTTPS required");
                    return "retry";
                }
            } catch (Exception e) {
                // Only the exception class name is logged, and the report remains queued for
                // flush.
                event("integrity_queued", e.getClass().getSimpleName());
                return "retry";
            }
        }
    }
    /**
     * Sends up to the 40 oldest events in one request, then each sendable integrity report in its
     * own request. Any failed post throws out of flush, and unsent items stay queued for the job's
     * retry.
     */
    void flush() throws Exception {
        if (!online()) return;
        synchronized (LOCK) {
            JSONArray events = load("events"), batch = new JSONArray(); Set<String> ids = new HashSet<>();
            for (int index = 0; index < Math.min(40, events.length()); index++) { batch.put(events.getJSONObject(index)); ids.add(events.getJSONObject(index).getString("id")); }
            if (batch.length() > 0) {
                SharedPreferences preferences = app.getSharedPreferences("download-journal", Context.MODE_PRIVATE);
                String deviceId = preferences.getString("device_id", "");
                // The device id is created once and written with commit, so it is on disk before
                // it is sent.
                if (deviceId.isEmpty()) { deviceId = UUID.randomUUID().toString(); preferences.edit().putString("device_id", deviceId).commit(); }
                post(LOG, new JSONObject().put("device_id", deviceId).put("app_version", "1.4.0-zhloader.36-match-survival")
                        .put("device", device()).put("events", batch));
                // Removal happens only after the server has accepted the batch. Events beyond the
                // first 40 wait for a later run.
                remove("events", ids); Log.i("GeneralsDownload", "Transport events accepted: " + batch.length());
            }
            JSONArray integrity = load("integrity");
            long currentFile = app.getSharedPreferences("download-journal", Context.MODE_PRIVATE).getLong("file_id", 0L);
            for (int index = 0; index < integrity.length(); index++) {
                JSONObject report = integrity.getJSONObject(index);
                // A report saved without a file id gets the current id in its request body. If no
                // id is known yet, the report is skipped and stays queued.
                if (report.optLong("file_id") <= 0L) {
                    if (currentFile <= 0L) continue;
                    report.put("file_id", currentFile);
                }
                post(INTEGRITY, report);
                remove("integrity", Collections.singleton(report.getString("report_id")));
            }
        }
    }
    /**
     * The job runs no sooner than 30 seconds later on any connected network, with a linear
     * 30-second backoff when it asks to be retried.
     */
    void schedule() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(app, MobsikDownloadJournalJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(30_000)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_LINEAR).build());
    }
    /**
     * Re-arms the job if the journal still holds work. The check runs on WORKER, and failures are
     * only logged.
     */
    static void resume(Context context) {
        MobsikDownloadJournal journal = new MobsikDownloadJournal(context);
        WORKER.execute(() -> {
            try {
                synchronized (LOCK) {
                    if (journal.pending()) journal.schedule();
                }
            } catch (Exception ignored) {
                Log.w("GeneralsDownload", "Journal resume failed");
            }
        });
    }

    /**
     * True when at least one event is queued, or when an integrity report could be sent by flush
     * because a file id is known or the report carries its own. Reports with neither do not keep
     * the job alive.
     */
    boolean pending() throws Exception {
        synchronized (LOCK) {
            if (load("events").length() > 0) return true;
            JSONArray integrity = load("integrity");
            long currentFile = app.getSharedPreferences("download-journal", Context.MODE_PRIVATE).getLong("file_id", 0L);
            for (int index = 0; index < integrity.length(); index++) {
                if (currentFile > 0L || integrity.getJSONObject(index).optLong("file_id") > 0L) return true;
            }
            return false;
        }
    }
}
