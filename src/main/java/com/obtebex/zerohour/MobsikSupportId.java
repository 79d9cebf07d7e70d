/*
 * Keeps an install ID that is read from, or created in, a file on one background thread, plus a
 * session ID made once per process. Until the load task finishes, id is the empty string, and
 * every reader (the header helpers and the footer label) treats empty as not ready. If storage
 * fails, a fresh random ID is used and ephemeral is set, so the ID will differ in the next
 * process.
 */
package com.obtebex.zerohour;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AtomicFile;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;

/**
 * Holds a persistent install ID kept in no-backup storage and a per-process session ID. Both are
 * attached only to requests for the allowed hosts.
 */
final class MobsikSupportId {
    /**
     * A single daemon thread does the file work off the caller's thread and does not keep the
     * process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Generals-support-id");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * It is made once when the class loads, and it is empty if UUID generation throws.
     */
    private static final String SESSION = random();
    /**
     * The field is volatile so the UI thread and request threads see the value the worker writes.
     */
    private static volatile String id = "";
    private static volatile boolean ephemeral;
    private static volatile boolean started;
    /**
     * Returns an empty string if UUID generation throws, and callers check for that.
     */
    private static String random() { try { return UUID.randomUUID().toString(); } catch (RuntimeException ignored) { return ""; } }
    static synchronized void initialize(Context context) {
        // The started flag, read under the class lock, queues at most one load per process. Later
        // calls with other contexts do nothing.
        if (started) return; started = true;
        try {
            // The task holds the application context rather than whatever context the caller
            // passed.
            Context app = context.getApplicationContext();
            // If the executor rejects the task, the catch below sets an ephemeral random ID at
            // once.
            IO.execute(() -> {
                String loaded = "";
                try {
                    File file = new File(app.getNoBackupFilesDir(), "mobsik-install-id");
                    AtomicFile store = new AtomicFile(file);
                    try (java.io.FileInputStream input = store.openRead()) {
                        // Reads up to 36 bytes, the length of a UUID in text form.
                        byte[] bytes = new byte[36]; int size = 0, read;
                        while (size < 36 && (read = input.read(bytes, size, 36 - size)) > 0) size += read;
                        // The value is kept only if the file holds exactly 36 bytes. A shorter or
                        // longer file leaves loaded empty, and a new ID is written.
                        if (size == 36 && input.read() == -1) loaded = new String(bytes, StandardCharsets.US_ASCII);
                    } catch (FileNotFoundException ignored) {}
                    // A missing file or bad content leads to a new ID written through AtomicFile,
                    // so a write that fails partway does not leave half a value in place.
                    if (!valid(loaded)) {
                        loaded = random();
                        if (loaded.isEmpty()) throw new IOException("Identity unavailable");
                        FileOutputStream out = null;
                        // failWrite drops the partial write before the rethrow, and the outer
                        // catch then marks the ID ephemeral.
                        try { out = store.startWrite(); out.write(loaded.getBytes(StandardCharsets.US_ASCII)); store.finishWrite(out); }
                        catch (Exception e) { if (out != null) store.failWrite(out); throw e; }
                    }
                } catch (Exception ignored) { ephemeral = true; if (!valid(loaded)) loaded = random(); }
                // If only the write failed, the new ID is still used for this process. id is set
                // only here, so readers see either empty or a full value.
                id = loaded;
            });
        } catch (RuntimeException ignored) { ephemeral = true; id = random(); }
    }
    static boolean valid(String value) {
        // Accepts only the lowercase version-4 UUID form that UUID.randomUUID().toString()
        // produces, so uppercase hex is rejected.
        return value != null && value.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
    }
    static String id() { return id; }
    static String session() { return SESSION; }
    static String report() { return "install_id=" + (id.isEmpty() ? "unavailable" : id) + " | session_id=" + SESSION + " | ephemeral=" + ephemeral; }
    /**
     * Accepts only https or wss URLs to the token host, the room site or the room relay, on the default port or 443, with no
     * user info. Malformed input yields false.
     */
    static boolean allowed(String value) {
        try {
            URI uri = URI.create(value);
            // A URL with user info before the host is rejected outright.
            if (uri.getUserInfo() != null) return false;
            String scheme = uri.getScheme(), host = uri.getHost();
            // A value of -1 means the URL gives no explicit port.
            int port = uri.getPort();
            return ("multiplayer.example".equalsIgnoreCase(host) || "multiplayer.apps.example".equalsIgnoreCase(host) || "relay.example".equalsIgnoreCase(host))
                    && (("https".equals(scheme) || "wss".equals(scheme)) && (port == -1 || port == 443));
        } catch (Exception ignored) { return false; }
    }
    static void headers(HttpURLConnection connection) {
        // Nothing is added while id is still empty, so requests sent before loading finishes carry
        // no identifiers, not even the session ID.
        try { if (allowed(connection.getURL().toString()) && !id.isEmpty()) {
            connection.setRequestProperty("X-Mobsik-Install-ID", id);
            connection.setRequestProperty("X-Mobsik-Session-ID", SESSION);
            // A new request ID is made for each request.
            connection.setRequestProperty("X-Mobsik-Client-Request-ID", random());
            connection.setRequestProperty("X-Mobsik-App-Version", "1.4.0-mobsik.36-match-survival");
        } } catch (RuntimeException ignored) {}
    }
    static Request.Builder headers(Request.Builder builder, String value) {
        // Same rule as the connection version. The builder is returned either way so callers can
        // keep chaining.
        try { if (allowed(value) && !id.isEmpty()) builder.header("X-Mobsik-Install-ID", id)
            .header("X-Mobsik-Session-ID", SESSION).header("X-Mobsik-Client-Request-ID", random())
            .header("X-Mobsik-App-Version", "1.4.0-mobsik.36-match-survival"); }
        catch (RuntimeException ignored) {}
        return builder;
    }
    static void footer(LinearLayout parent) {
        // Adds the label as a left-aligned wrap-content child at the end of the parent.
        TextView view = view(parent.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        parent.addView(view, params);
    }
    static TextView view(Context context) {
        // Making the view is enough to start loading the ID.
        initialize(context);
        TextView view = new TextView(context);
        view.setTextSize(9);
        view.setTextColor(0xFFD2DBD4);
        view.setAlpha(0.2f);
        view.setTypeface(Typeface.MONOSPACE);
        view.setMaxLines(2);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // 20 dp is turned into pixels, so at density 2 the minimum height is 40 px.
        view.setMinHeight(Math.round(20f * context.getResources().getDisplayMetrics().density));
        view.post(new Runnable() {
            // The counter is kept per view, so each label gets its own retry budget.
            private int attempts;
            public void run() {
                view.setText("ID: " + (id.isEmpty() ? "…" : id));
                // While id is empty the label retries every 100 ms and stops after its 30th run,
                // about 3 s. If the ID is still missing, it keeps showing the ellipsis.
                if (id.isEmpty() && ++attempts < 30) view.postDelayed(this, 100);
            }
        });
        view.setOnClickListener(v -> {
            // Taps do nothing until the ID is known.
            if (id.isEmpty()) return;
            try {
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("MOBSIK support ID", id));
                String lang = LocaleHelper.effectiveLanguage(context);
                // The toast is in Russian when the app language is "ru" and in English otherwise.
                Toast.makeText(context, "ru".equals(lang) ? "ID скопирован" : "ID copied",
                        Toast.LENGTH_SHORT).show();
            } catch (RuntimeException ignored) {}
        });
        return view;
    }
}
