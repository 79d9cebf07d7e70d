/*
 * Posts one report as plain UTF-8 text and turns the JSON reply's status into a result string.
 * Every other outcome becomes an IOException, which MobsikBugReportQueue.drain treats as a failed
 * upload to retry later.
 */
package com.obtebex.zerohour;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Uploads one bug report and reads the server's verdict. */
class MobsikBugReportTransport {
    static final String UPLOAD = "https://api.example/generals-api/v1/bug-reports";

    /** "sent", "unknown_game" or "rejected"; an IOException when the upload did not get an answer. */
    String send(byte[] report) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(UPLOAD).openConnection();
        try {
            // A redirect is not followed; its 3xx code falls outside 200..299 and throws.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            connection.setDoOutput(true);
            // Sends a Content-Length equal to the report size and streams the body without
            // buffering it again.
            connection.setFixedLengthStreamingMode(report.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(report); }
            int code = connection.getResponseCode();
            // The code goes into the message, e.g. "bug_report_HTTP_500".
            if (code < 200 || code >= 300) throw new IOException("bug_report_HTTP_" + code);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The size check runs before each write, so the body stops after passing 64 KiB
                // and can end up to one 4 KiB buffer above it.
                for (int read; (read = input.read(buffer)) != -1 && body.size() < 65536;) body.write(buffer, 0, read);
            }
            // A missing status reads as "" and falls to the default branch, which throws.
            String status = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).optString("status");
            switch (status) {
                case "accepted": return "sent";
                case "unknown_game": case "rejected": return status;
                default: throw new IOException("bug_report_reply " + status);
            }
        } catch (JSONException e) {
            // JSON errors are wrapped so callers handle a single exception type.
            throw new IOException("bug_report_reply", e);
        } finally {
            // Releases the connection on every path, success or throw.
            connection.disconnect();
        }
    }
}
