/*
 * Robolectric tests for MobsikDiagnostics. A failed update check reaches the diagnostics endpoint
 * without its detail, while the local log keeps that detail. A record that is not a failure stays
 * local. A log past 256 KiB is moved to ".prev" before the next line is written. posted polls the
 * server's received requests, and log reads a file from app files.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every record goes to the local log; failures are also posted, without their detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w800dp-h480dp")
public class DiagnosticsTest {
    /** The diagnostics the server got, once one with the given code arrived. */
    static List<JSONObject> posted(StandInServer server, String code) throws InterruptedException {
        List<JSONObject> out = new ArrayList<>();
        // The list is rebuilt on each poll, so it holds every diagnostic received by the time one
        // with the wanted code arrived.
        Phone.until(() -> {
            out.clear();
            for (StandInServer.Received item : server.received("api.example", "/generals-api/v1/diagnostics")) out.add(item.json());
            return out.stream().anyMatch(event -> event.optString("code").equals(code));
        });
        return out;
    }

    static String log(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Phone.app().getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test public void aFailedUpdateCheckIsPostedWithoutItsDetail() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // With no latest version the update check gets HTTP 404, which the local log keeps as
            // the detail.
            server.latestVersion = null;
            LauncherTest.open(new Intent(Phone.app(), GeneralsLauncherActivity.class));
            JSONObject event = posted(server, "update_check_failed").stream()
                    .filter(e -> e.optString("code").equals("update_check_failed")).findFirst().get();
            assertFalse(event.toString(), event.has("detail"));
            assertEquals(MobsikSupportId.id(), event.getString("install_id"));
            // A local line carries code, version, Android level and detail, in that order.
            assertTrue(log(MobsikDiagnostics.FILE).contains("\"code\":\"update_check_failed\",\"version\":\"1.4.0-mobsik.36-match-survival\",\"android\":35,\"detail\":\"HTTP 404\""));
        }
    }

    @Test public void otherRecordsStayLocalAndTheLogRollsOverPast256KiB() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            File file = new File(Phone.app().getFilesDir(), MobsikDiagnostics.FILE);
            // 262_145 bytes is one past 256 KiB (262_144), so the next record must roll the file
            // over.
            try (RandomAccessFile full = new RandomAccessFile(file, "rw")) { full.setLength(262_145); }
            MobsikDiagnostics.record(Phone.app(), "install_ready", "files=3");
            MobsikDiagnostics.record(Phone.app(), "delivery_failed", "IOException disk");
            // Every posted diagnostic is checked, and none of them may be install_ready.
            for (JSONObject event : posted(server, "delivery_failed")) assertFalse(event.toString(), event.optString("code").equals("install_ready"));
            // The rolled-over file keeps its full size, while the fresh log holds just the two new
            // lines in the order they were recorded.
            assertEquals(262_145, new File(file + ".prev").length());
            String[] lines = log(MobsikDiagnostics.FILE).split("\n");
            assertEquals(2, lines.length);
            assertEquals("files=3", new JSONObject(lines[0]).getString("detail"));
            assertEquals("IOException disk", new JSONObject(lines[1]).getString("detail"));
        }
    }
}
