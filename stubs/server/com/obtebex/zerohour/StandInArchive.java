// Stand-in for the game archive's download host (https://files.example/generals-zh/gamedata.zip):
// serves the placeholder archive (stubs/gamedata.zip, System property zerohour.archive) or the bytes
// a test sets, with Range → 206 and Content-Range, If-Range against its ETag, X-Checksum-Sha256 and
// Content-Length. A test can make it redirect, cut a body short, answer 503 with Retry-After or slow
// the body down; it keeps each request's Range and the bytes it sent.
package com.obtebex.zerohour;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

final class StandInArchive {
    /** One archive request: its path, Range and If-Range headers, the status and the body bytes sent. */
    static final class Served {
        final String path, range, ifRange;
        final int status;
        final long bytes;
        Served(String path, String range, String ifRange, int status, long bytes) {
            this.path = path; this.range = range; this.ifRange = ifRange; this.status = status; this.bytes = bytes;
        }
    }

    /** The bytes served; null serves the placeholder archive. */
    volatile byte[] content;
    /** A full URL to send the client to (302) unless the request is already for it; null serves. */
    volatile String redirect;
    /** File offset where a body is cut off (the connection closes); negative sends whole bodies. */
    volatile long cutAt = -1;
    /** How many coming requests get 503 with Retry-After: 1. */
    volatile int busy;
    /** Body speed in bytes per second; 0 sends at once. */
    volatile long bytesPerSecond;
    private final List<Served> served = new ArrayList<>();

    synchronized List<Served> served() { return new ArrayList<>(served); }

    MockResponse serve(RecordedRequest request, String host, String path) throws Exception {
        String range = request.getHeader("Range"), ifRange = request.getHeader("If-Range");
        String target = redirect;
        if (target != null && !target.equals("https://" + host + path)) return record(path, range, ifRange,
                new MockResponse().setResponseCode(302).setHeader("Location", target), 0);
        if (busy > 0) {
            busy--;
            return record(path, range, ifRange, new MockResponse().setResponseCode(503).setHeader("Retry-After", "1"), 0);
        }
        byte[] bytes = content != null ? content : Files.readAllBytes(Paths.get(System.getProperty("zerohour.archive")));
        String sha = hex(MessageDigest.getInstance("SHA-256").digest(bytes)), tag = "\"" + sha.substring(0, 16) + "\"";
        long start = 0;
        Matcher asked = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
        // A Range is honoured unless its If-Range names another version of the file.
        boolean partial = asked.matches() && (ifRange == null || ifRange.equals(tag));
        if (partial) start = Long.parseLong(asked.group(1));
        if (start >= bytes.length && partial) return record(path, range, ifRange, new MockResponse().setResponseCode(416)
                .setHeader("Content-Range", "bytes */" + bytes.length), 0);
        long end = cutAt > start ? Math.min(cutAt, bytes.length) : bytes.length;
        MockResponse response = new MockResponse().setResponseCode(partial ? 206 : 200)
                .setHeader("Content-Type", "application/zip").setHeader("ETag", tag).setHeader("X-Checksum-Sha256", sha)
                .setBody(new Buffer().write(bytes, (int) start, (int) (end - start)))
                .setHeader("Content-Length", bytes.length - start);
        if (partial) response.setHeader("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
        if (end < bytes.length) response.setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
        if (bytesPerSecond > 0) response.throttleBody(bytesPerSecond / 10, 100, TimeUnit.MILLISECONDS);
        return record(path, range, ifRange, response, end - start);
    }

    private synchronized MockResponse record(String path, String range, String ifRange, MockResponse response, long bytes) {
        served.add(new Served(path, range, ifRange, Integer.parseInt(response.getStatus().split(" ")[1]), bytes));
        return response;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
