/*
 * Fetches the latest published version for this game from a remote endpoint on a background thread
 * and caches it in private preferences, so pending can later compare it offline. check stamps the
 * attempt time, creates a persistent random device id on first use, posts it as JSON, and in its
 * finally block always posts the ready callback to the main thread, whether the request succeeded
 * or failed. Failures go to MobsikDiagnostics, not to the caller.
 */
package com.obtebex.zerohour;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class MobsikGameUpdates {
    static final String PAGE = "https://apps.example/games/15681-generals-zero-hour.html#updatelink";
    private static final String API = "https://apps.example/api/app_version.php";

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("mobsik_game_updates", Context.MODE_PRIVATE); }
    static void check(Context context, Runnable ready) {
        Context app = context.getApplicationContext();
        // The attempt time is stored before the thread starts, so it is kept even when the request
        // fails.
        SharedPreferences state = prefs(app); long now = System.currentTimeMillis(); state.edit().putLong("last_attempt", now).apply();
        new Thread(() -> { HttpURLConnection c = null; try {
            // The id is generated once and reused by every later check.
            String id = state.getString("device_id", ""); if (id.isEmpty()) { id = UUID.randomUUID().toString(); state.edit().putString("device_id", id).apply(); }
            byte[] b = new JSONObject().put("device_id", id).put("news_id", 15681).toString().getBytes(StandardCharsets.UTF_8);
            // Redirects are not followed, and each phase times out after 2.5 seconds.
            c = (HttpURLConnection) new URL(API).openConnection(); c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setConnectTimeout(2500); c.setReadTimeout(2500); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8"); c.setFixedLengthStreamingMode(b.length); try(OutputStream o=c.getOutputStream()){o.write(b);}
            // The response is read in 2048-byte chunks and aborted past 16384 bytes. For example,
            // 16000 bytes already read plus a 2048-byte chunk makes 18048, which throws and ends
            // in the catch.
            if (c.getResponseCode() == 200) { ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] part=new byte[2048]; int r; while((r=in.read(part))!=-1){if(out.size()+r>16384)throw new IOException("Oversized update response");out.write(part,0,r);} }
                Object raw = new JSONObject(out.toString("UTF-8")).opt("appversion");
                // Only a string of at most 80 characters is stored, trimmed after the length
                // check. A missing key or non-string value keeps the older cached version.
                if(raw instanceof String && ((String)raw).length()<=80) state.edit().putString("remote_version", ((String)raw).trim()).apply();
            } else MobsikDiagnostics.record(app, "update_check_failed", "HTTP " + c.getResponseCode());
        } catch(Exception e) { MobsikDiagnostics.record(app, "update_check_failed", e.getClass().getSimpleName()); } finally { if(c!=null)c.disconnect(); new Handler(Looper.getMainLooper()).post(ready); } }, "Generals-update-check").start(); }
    /**
     * Returns the cached version only when MobsikUpdatePolicy.newer accepts it against the
     * built-in version string. Otherwise it returns an empty string.
     */
    static String pending(Context c) { String r = prefs(c).getString("remote_version", ""); return MobsikUpdatePolicy.newer(r, "1.4.0-mobsik.36-match-survival") ? r : ""; }
}
