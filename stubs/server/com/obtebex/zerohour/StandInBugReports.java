// Stand-in for the bug-report upload (POST api.example/generals-api/v1/bug-reports), served by
// StandInServer. It reads the report it gets: the device line, the game header line and the log
// sections, and answers {"status": "accepted" | "unknown_game" | "rejected"}.
package com.obtebex.zerohour;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

final class StandInBugReports {
    private static final Pattern HEADER = Pattern.compile("Generals Zero Hour \\| news=([0-9]+) \\| version=[^|]+ \\| build=[0-9]+ \\| install_id=.*");
    private static final Pattern SECTION = Pattern.compile("\n===== [^\n]+ =====\n(?!\n*(=====|$))");
    /** The news ids of the games the server takes reports for. */
    final Set<String> games = ConcurrentHashMap.newKeySet();
    /** The largest report the server takes, in bytes. */
    volatile int limit = 4 << 20;

    StandInBugReports() { games.add("15681"); }

    MockResponse upload(StandInServer.Received item) throws Exception {
        if (!"POST".equals(item.method)) return new MockResponse().setResponseCode(405);
        String[] lines = item.body.split("\n", 3);
        if (lines.length < 3 || !lines[0].startsWith("Device: ")) return new MockResponse().setResponseCode(400);
        Matcher header = HEADER.matcher(lines[1]);
        String status = !header.matches() || !games.contains(header.group(1)) ? "unknown_game"
                : item.body.getBytes(StandardCharsets.UTF_8).length > limit || !SECTION.matcher(lines[2]).find() ? "rejected"
                : "accepted";
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JSONObject().put("status", status).toString());
    }
}
