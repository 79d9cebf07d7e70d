// Stand-in for the app's remote servers (version API, diagnostics, telemetry, diagnostic token,
// and what later endpoints add). One HTTPS server on 127.0.0.1:443; stubs/net/hosts points every
// host the app calls here and stubs/net/standin.p12 is its certificate and the JVM's trust store.
// Each endpoint computes its answer from the request and the state a test sets, and keeps what it
// received so a test can read it.
package com.obtebex.zerohour;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Headers;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

final class StandInServer extends Dispatcher implements AutoCloseable {
    /** One request as the server saw it. */
    static final class Received {
        final String host, method, path, body;
        final Headers headers;
        Received(String host, String method, String path, Headers headers, String body) { this.host = host; this.method = method; this.path = path; this.headers = headers; this.body = body; }
        JSONObject json() { try { return new JSONObject(body); } catch (Exception e) { throw new AssertionError("not JSON: " + body); } }
        @Override public String toString() { return method + " https://" + host + path; }
    }

    private final MockWebServer server = new MockWebServer();
    private final List<Received> received = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /** The app version the version API reports (the built-in one unless a test sets it); null answers 404. */
    volatile String latestVersion = "1.4.0-mobsik.36-match-survival";
    /** Whether telemetry accepts what it gets ({"ok": true}). */
    volatile boolean telemetryAccepts = true;
    /** The integrity endpoint's action ("retry", "stop" or "retry_mirror") and mirror URL. */
    volatile String integrityAction = "retry", mirror = "";
    final StandInCatalog catalog = new StandInCatalog();
    final StandInBugReports bugReports = new StandInBugReports();
    /** Diagnostic tokens handed out, each with the install id it was issued for. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The game archive's download host. */
    final StandInArchive archive = new StandInArchive();
    /** The room relay: its rooms, tickets and what it received. */
    final StandInRelay relay = new StandInRelay();

    static StandInServer start() throws Exception {
        StandInServer standIn = new StandInServer();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        standIn.server.useHttps(tls.getSocketFactory(), false);
        standIn.server.setDispatcher(standIn);
        standIn.server.start(InetAddress.getByName("127.0.0.1"), 443);
        return standIn;
    }

    synchronized List<Received> received() { return new ArrayList<>(received); }

    /** What the server got on one host and path (the path without its query). */
    synchronized List<Received> received(String host, String path) {
        List<Received> out = new ArrayList<>();
        for (Received item : received) if (item.host.equals(host) && item.path.split("\\?")[0].equals(path)) out.add(item);
        return out;
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        String authority = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
        String host = String.valueOf(authority).replaceFirst(":443$", "").toLowerCase(Locale.ROOT);
        String path = String.valueOf(request.getPath()), route = host + path.split("\\?")[0];
        Received item = new Received(host, request.getMethod(), path, request.getHeaders(), request.getBody().readUtf8());
        synchronized (this) { received.add(item); }
        try {
            switch (route) {
                case "apps.example/api/app_version.php": return version(item);
                case "api.example/generals-api/v1/diagnostics": return diagnostics(item);
                case "telemetry.example/api/app_log.php": return telemetry(item);
                case "telemetry.example/engine/ajax/controller.php": return integrity(item);
                case "multiplayer.example/generals-api/v1/diag-context": return token(item);
                case "catalog.example/api/related.php": return catalog.related(item);
                case "catalog.example/icon.php": return catalog.icon(item);
                case "api.example/generals-api/v1/bug-reports": return bugReports.upload(item);
                case "files.example/generals-zh/gamedata.zip": return archive.serve(request, host, path);
                case "relay.example/generals-room/v1": return relay.upgrade(item.headers);
                default: return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private MockResponse version(Received item) throws Exception {
        if (!"POST".equals(item.method) || item.json().optString("device_id").isEmpty()) return new MockResponse().setResponseCode(400);
        if (latestVersion == null) return new MockResponse().setResponseCode(404);
        return json(200, new JSONObject().put("appversion", latestVersion));
    }

    private MockResponse diagnostics(Received item) throws Exception {
        JSONObject event = item.json();
        boolean ok = event.optString("code").endsWith("_failed") && !event.has("detail");
        return json(ok ? 200 : 422, new JSONObject().put("ok", ok));
    }

    private MockResponse telemetry(Received item) throws Exception {
        JSONObject log = item.json();
        boolean ok = telemetryAccepts && !log.optString("device_id").isEmpty() && log.optJSONArray("events") != null;
        return json(200, new JSONObject().put("ok", ok));
    }

    private MockResponse integrity(Received item) throws Exception {
        if (!item.path.endsWith("mod=app_integrity_report")) return new MockResponse().setResponseCode(404);
        JSONObject report = item.json();
        boolean ok = telemetryAccepts && report.optLong("file_id") > 0 && !report.optString("report_id").isEmpty();
        JSONObject reply = new JSONObject().put("ok", ok);
        if (ok) reply.put("action", integrityAction).put("url", mirror);
        return json(200, reply);
    }

    private MockResponse token(Received item) throws Exception {
        if (!"POST".equals(item.method)) return new MockResponse().setResponseCode(405);
        // The token ties a site visit to this install, so it is issued only for a known install id.
        String install = String.valueOf(item.headers.get("X-Mobsik-Install-ID"));
        if (!install.matches("[a-f0-9-]{36}")) return new MockResponse().setResponseCode(401);
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        tokens.put(token.toString(), install);
        return json(200, new JSONObject().put("token", token));
    }

    @Override public void close() throws IOException { server.shutdown(); }
}
