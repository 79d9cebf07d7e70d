/*
 * Records diagnostic events as one JSON object per line in an app-private file, and also posts
 * events whose code ends in "_failed" to a remote endpoint. record captures the application
 * context and queues the work on a single daemon worker, so disk and network I/O stay off the
 * caller's thread. The local copy can carry a truncated detail string that the uploaded copy
 * lacks. The log is rotated to a ".prev" sibling once it grows past 256 KiB.
 */
package com.obtebex.zerohour;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class MobsikDiagnostics{
    static final String FILE = "mobsik-events.jsonl";
    /**
     * With one thread and a bounded FIFO queue, events are handled in submission order. When 32
     * tasks are already waiting, the discard policy drops the new event silently instead of
     * blocking or throwing.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32), r -> {
                Thread t = new Thread(r, "Generals-diagnostics");
                // As a daemon thread, a pending diagnostic does not hold the runtime open.
                t.setDaemon(true);
                return t;
            }, new ThreadPoolExecutor.DiscardPolicy());

    static void record(Context context, String code, String detail){
        if(context == null) return;
        // The application context is captured instead of the caller's, so the queued task does not
        // keep an Activity reachable.
        Context app = context.getApplicationContext();
        MobsikSupportId.initialize(app);
        worker.execute(() -> {
            try{
                JSONObject event = new JSONObject()
                        .put("ts", System.currentTimeMillis())
                        .put("game", "generals-zero-hour")
                        .put("news_id", 15681)
                        .put("install_id", MobsikSupportId.id())
                        .put("session_id", MobsikSupportId.session())
                        .put("code", code)
                        .put("version", "1.4.0-mobsik.36-match-survival")
                        .put("android", Build.VERSION.SDK_INT);
                // The detail text is only kept in the local log, never sent
                JSONObject local = new JSONObject(event.toString());
                // local is a separate copy built from event's text, so adding detail here leaves
                // the uploaded event without it. Detail is cut to 500 chars, so a 1200-char detail
                // keeps only indexes 0 to 499.
                if(detail != null && !detail.isEmpty())
                    local.put("detail", detail.substring(0, Math.min(500, detail.length())));
                File file = new File(app.getFilesDir(), FILE);
                File previous = new File(app.getFilesDir(), FILE + ".prev");
                // length() is 0 for a missing file, so the first write never rotates. Past 262144
                // bytes the log replaces any older ".prev" file, so at most two generations exist
                // and the next append starts a fresh file.
                if(file.length() > 262144L){
                    if(previous.exists()) previous.delete();
                    file.renameTo(previous);
                }
                // Opened in append mode with a trailing newline, giving one JSON line per event. A
                // write error is dropped and the upload step still runs.
                try(FileOutputStream stream = new FileOutputStream(file, true)){
                    stream.write((local + "\n").getBytes(StandardCharsets.UTF_8));
                }catch(IOException ignored){}
                // Only failures are reported to the server
                if(!code.endsWith("_failed")) return;
                HttpURLConnection connection = (HttpURLConnection)new URL("https://api.example/generals-api/v1/diagnostics").openConnection();
                try{
                    // Redirects are not followed, so a 3xx response ends the request at this host.
                    connection.setInstanceFollowRedirects(false);
                    MobsikSupportId.headers(connection);
                    connection.setConnectTimeout(2500);
                    connection.setReadTimeout(2500);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    byte[] payload = event.toString().getBytes(StandardCharsets.UTF_8);
                    // Fixed-length mode sends a Content-Length header and streams the body without
                    // buffering it.
                    connection.setFixedLengthStreamingMode(payload.length);
                    try(OutputStream output = connection.getOutputStream()){
                        output.write(payload);
                    }
                    // Reading the response code completes the exchange. The status is ignored, and
                    // any exception is swallowed by the outer catch.
                    connection.getResponseCode();
                }finally{connection.disconnect();}
            }catch(Exception ignored){}
        });
    }
}
