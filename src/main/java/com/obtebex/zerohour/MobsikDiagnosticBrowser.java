/*
 * Obtains a short-lived diagnostic token from the multiplayer service and appends it to the
 * fragment of an allowed URL before that URL opens in a browser. prepare fetches the token on a
 * daemon thread; token, until and preparing are shared with open and link under the class lock.
 * open launches at once when a token is live and otherwise waits 750 ms for the fetch. link
 * consumes the token, so each token goes on one link, then starts the next fetch.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class MobsikDiagnosticBrowser {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Generals-browser-context");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Empty means no usable token; it is paired with until, a deadline measured in
     * elapsedRealtime.
     */
    private static String token = "";
    private static long until;
    private static boolean preparing;

    static synchronized void prepare(Context context) {
        MobsikSupportId.initialize(context);
        // Skips fetching while a fetch is in flight or a token is still live.
        if (preparing || until > SystemClock.elapsedRealtime()) return;
        preparing = true;
        IO.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Give the support id a short moment to become available
                for (int i = 0; i < 10 && MobsikSupportId.id().isEmpty(); i++) Thread.sleep(50);
                URL url = new URL("https://multiplayer.example" + "/generals-api/v1/diag-context");
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed and both timeouts are 1.2 s, so a slow service leaves
                // the launch without a token instead of blocking it.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(1200);
                connection.setReadTimeout(1200);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                MobsikSupportId.headers(connection);
                connection.setDoOutput(true);
                // The body is the two-byte empty JSON object, hence the fixed length of 2.
                connection.setFixedLengthStreamingMode(2);
                try (OutputStream out = connection.getOutputStream()) { out.write(new byte[]{'{', '}'}); }
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] chunk = new byte[256];
                        for (int read; (read = in.read(chunk)) != -1;) {
                            // Reading stops with an exception once the body would pass 512 bytes;
                            // the exception is swallowed and no token is kept.
                            if (body.size() + read > 512) throw new IOException("Large context");
                            body.write(chunk, 0, read);
                        }
                    }
                    String value = new JSONObject(body.toString("UTF-8")).optString("token");
                    // Only a 48-character lowercase hex token is kept, and it stays valid for 45 s
                    // of elapsed realtime.
                    if (value.matches("[a-f0-9]{48}")) synchronized (MobsikDiagnosticBrowser.class) {
                        token = value;
                        until = SystemClock.elapsedRealtime() + 45000L;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                // Cleared in finally, so a failed fetch still lets the next prepare try again.
                synchronized (MobsikDiagnosticBrowser.class) { preparing = false; }
            }
        });
    }

    static void open(Activity activity, String url, Runnable fallback) {
        boolean announcedReady;
        synchronized (MobsikDiagnosticBrowser.class) {
            announcedReady = until > SystemClock.elapsedRealtime() && !token.isEmpty();
        }
        prepare(activity);
        Runnable launch = () -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(link(activity, url))));
            } catch (ActivityNotFoundException e) { fallback.run(); }
        };
        // Without a ready token, the launch waits 750 ms on the main thread so the fetch started
        // above has time to finish; link then adds the token if it has arrived.
        if (announcedReady) launch.run();
        else new Handler(Looper.getMainLooper()).postDelayed(launch, 750L);
    }

    static synchronized String link(Context context, String url) {
        if (MobsikSupportId.allowed(url) && until > SystemClock.elapsedRealtime() && !token.isEmpty()) {
            Uri uri = Uri.parse(url);
            String fragment = uri.getEncodedFragment();
            // Example: fragment "tab=2" becomes "tab=2&diag=" plus the token, and a URL with no
            // fragment gets "diag=" plus the token.
            url = uri.buildUpon().encodedFragment((fragment == null || fragment.isEmpty() ? "" : fragment + "&") + "diag=" + token).build().toString();
            // The token is single-use
            token = "";
            until = 0L;
        }
        // Runs after the token is cleared, so a fresh token is fetched for the next link.
        prepare(context);
        return url;
    }

}
