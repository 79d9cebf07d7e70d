/*
 * Robolectric tests for GameDeliveryService and GameDelivery, run against a local server that
 * serves the archive. Before each test the server starts, the static state resets to idle, and the
 * game root's parent gets 1 GiB free and Wi-Fi with internet. After each test the server closes
 * and the state resets again. run() starts the service as the system would and returns the
 * Snapshot once busy() is false, and ranges() lists what the archive endpoint served.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

/** The launcher's "Скачать игру" runs GameDeliveryService, which downloads, verifies and installs the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w800dp-h480dp")
public class GameDeliveryTest {
    /**
     * Path of the game archive on the server, used to build redirect targets.
     */
    private static final String ARCHIVE = "/generals-zh/gamedata.zip";
    private StandInServer server;
    private File root;

    @Before public void phone() throws Exception {
        server = StandInServer.start();
        // state is static, so a previous run's stage would otherwise carry into this test.
        GameDeliveryService.state = new GameDeliveryService.Snapshot("idle", 0, 0, 0, "");
        root = GameDeliveryService.gameRoot(Phone.app());
        root.getParentFile().mkdirs();
        // 1 GiB, so free space never blocks a run unless a test lowers it.
        space(1L << 30);
        network(true);
    }

    /** The delivery's state lives as long as the process; tests after this one start from idle. */
    @After public void stop() throws Exception {
        server.close();
        GameDeliveryService.state = new GameDeliveryService.Snapshot("idle", 0, 0, 0, "");
    }

    /** The phone's free space where the game goes. */
    private void space(long bytes) {
        // ShadowStatFs counts in blocks, so bytes become a block count. The same count is given as
        // total, free and available for the root's parent, which holds both the archive and the
        // game.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(root.getParentFile(), blocks, blocks, blocks);
    }

    /** Wi-Fi with or without internet. */
    private static void network(boolean internet) {
        ConnectivityManager manager = Phone.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Plays the system: runs the started service and waits for the run to end. */
    private static GameDeliveryService.Snapshot run(Intent intent) throws Exception {
        // Robolectric does not run started services by itself, so the service is created and given
        // one start command; it then works until busy() turns false.
        Robolectric.buildService(GameDeliveryService.class, intent).create().startCommand(0, 1);
        Phone.until(() -> !GameDeliveryService.busy());
        return GameDeliveryService.state;
    }

    private static GameDeliveryService.Snapshot run() throws Exception { return run(new Intent(Phone.app(), GameDeliveryService.class)); }

    private List<String> ranges() {
        List<String> out = new ArrayList<>();
        // Each entry reads "status range bytes", for example "503 null 0" for a busy answer
        // without a Range header.
        for (StandInArchive.Served served : server.archive.served()) out.add(served.status + " " + served.range + " " + served.bytes);
        return out;
    }

    private static String title(Notification notification) { return notification.extras.getString(Notification.EXTRA_TITLE); }

    @Test public void downloadFromTheLauncherInstallsTheGameAndStartsIt() throws Exception {
        Activity launcher = LauncherTest.open(new Intent(Phone.app(), GeneralsLauncherActivity.class));
        List<String> stages = new ArrayList<>();
        GameDeliveryService.Listener screen = GameDeliveryService.listener;
        // Wraps the screen's listener to record each stage once, in first-seen order, while still
        // forwarding every snapshot so the launcher updates.
        GameDeliveryService.listener = snapshot -> { if (!stages.contains(snapshot.stage)) stages.add(snapshot.stage); screen.update(snapshot); };
        Phone.tap(launcher, "Скачать игру");
        // The tap only requests the service; the test builds it from that intent and starts it.
        GameDeliveryService service = Robolectric.buildService(GameDeliveryService.class, shadowOf(Phone.app()).getNextStartedService())
                .create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // Tapping the foreground notification leads back to the launcher.
        assertEquals(GeneralsLauncherActivity.class.getName(), shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());
        Phone.until(() -> Phone.screen(launcher).contains("Запуск через"));
        // Exactly these four stages occur in this order, with no waiting or error.
        assertEquals(List.of("download", "verify", "extract", "ready"), stages);
        assertEquals("Игра готова", title(shadowOf(Phone.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0)));
        assertTrue(GameDeliveryService.delivery(GameDeliveryService.config(Phone.app())).ready(root));
        assertTrue(new File(root, "Data/Russian/generals.str").isFile());
        // The downloaded archive next to the game folder is deleted after installing.
        assertFalse(new File(root.getParentFile(), "GameData.zip").exists());
        // After 7.5 s the launcher's countdown is over and it starts the game activity.
        Phone.idleFor(7_500);
        assertEquals(GeneralsZHActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void aLeftoverArchiveIsReusedAndAPartOneResumesWithRange() throws Exception {
        // An archive already lying next to the game folder is verified and installed without any
        // request to the server.
        Files.copy(Paths.get(System.getProperty("zerohour.archive")), new File(root.getParentFile(), "GameData.zip").toPath());
        assertEquals("ready", run().stage);
        assertEquals(List.of(), ranges());

        // A busy server (503, Retry-After: 1) is waited for; a body cut at 6000 bytes resumes from there.
        GameDelivery.erase(root);
        // Installing removed that archive and erase clears the game, so this run downloads again.
        server.archive.busy = 1;
        server.archive.cutAt = 6_000;
        assertEquals("ready", run().stage);
        long size = new File(System.getProperty("zerohour.archive")).length();
        // size - 6000 is what remains after the cut, so the 200 and 206 bodies together make up
        // the whole archive.
        assertEquals(List.of("503 null 0", "200 null 6000", "206 bytes=6000- " + (size - 6_000)), ranges());
    }

    @Test public void aRedirectIsFollowedButNotToPlainHttp() throws Exception {
        // An https redirect is followed, and served entry 1 is the request for the mirror path
        // with its query.
        server.archive.redirect = "https://files.example" + ARCHIVE + "?mirror=2";
        assertEquals("ready", run().stage);
        assertEquals("/generals-zh/gamedata.zip?mirror=2", server.archive.served().get(1).path);

        GameDelivery.erase(root);
        server.archive.redirect = "http://files.example" + ARCHIVE;
        GameDeliveryService.Snapshot refused = run();
        assertEquals("error", refused.stage);
        assertEquals("Ссылка на файл должна использовать HTTPS", refused.message);
        // A plain-http redirect is refused without following it: the three entries are the two
        // from the first run plus only the redirect answer of this one.
        assertEquals(3, server.archive.served().size());
    }

    @Test public void withoutInternetItWaitsAndGoesOnWhenTheNetworkComesBackOrSaysPausedWhenStopped() throws Exception {
        network(false);
        // Without internet the service waits; destroying it, as a system stop would, ends the run
        // with the paused message.
        ServiceController<GameDeliveryService> stopped = Robolectric.buildService(GameDeliveryService.class).create().startCommand(0, 1);
        Phone.until(() -> "waiting".equals(GameDeliveryService.state.stage));
        stopped.destroy();
        Phone.until(() -> !GameDeliveryService.busy());
        assertEquals("Загрузка приостановлена. Нажмите «Повторить» для продолжения.", GameDeliveryService.state.message);

        Robolectric.buildService(GameDeliveryService.class).create().startCommand(0, 1);
        // A new start waits again, says so in its notification, and requests nothing while
        // offline.
        Phone.until(() -> "Ожидаем соединение".equals(title(shadowOf(Phone.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0))));
        Phone.idleFor(1_000);
        assertEquals("waiting", GameDeliveryService.state.stage);
        assertEquals(List.of(), server.archive.served());
        // Restoring internet lets the same run continue to ready without another start.
        network(true);
        Phone.until(() -> !GameDeliveryService.busy());
        assertEquals("ready", GameDeliveryService.state.stage);
    }

    @Test public void aChecksumMismatchIsReportedAndRetriedThriceAndTheServersStopEndsAtOnce() throws Exception {
        byte[] other = Files.readAllBytes(Paths.get(System.getProperty("zerohour.archive")));
        // Flipping one bit of byte 100 keeps the size but changes the checksum.
        other[100] ^= 1;
        server.archive.content = other;
        Activity launcher = LauncherTest.open(new Intent(Phone.app(), GeneralsLauncherActivity.class));
        Phone.tap(launcher, "Скачать игру");
        run(shadowOf(Phone.app()).getNextStartedService());
        Phone.until(() -> Phone.screen(launcher).contains("Подготовка приостановлена"));
        Phone.find(launcher, "Архив не прошёл проверку. Отчёт сохранён. Повторите позже.");
        List<StandInServer.Received> reports = server.received("telemetry.example", "/engine/ajax/controller.php");
        // Each of three attempts downloaded the archive and reported the mismatch. The last report
        // carries file_id 1 and attempt 3, and the first gives the expected sha256 from the
        // config.
        assertEquals(3, reports.size());
        assertEquals(3, server.archive.served().size());
        assertEquals(1, reports.get(2).json().getInt("file_id"));
        assertEquals(3, reports.get(2).json().getInt("attempt"));
        assertEquals(GameDeliveryService.config(Phone.app()).getString("sha256"), reports.get(0).json().getString("expected_sha256"));

        // With the server answering stop, the retry sends one more report and ends with the
        // archive-changed message.
        server.integrityAction = "stop";
        Phone.tap(launcher, "Повторить");
        run(shadowOf(Phone.app()).getNextStartedService());
        Phone.until(() -> Phone.screen(launcher).contains("Архив на сайте изменился. Обновите приложение."));
        assertEquals(4, server.received("telemetry.example", "/engine/ajax/controller.php").size());
        // The wrong archive left by the third check is hashed again, reported, and not downloaded again.
        assertEquals(3, server.archive.served().size());
    }

    @Test public void withoutFreeSpaceItNamesTheMissingGigabytesAndDownloadsNothing() throws Exception {
        // 4 MiB is far short of what the game needs; the message names the missing amount in
        // gigabytes, and nothing is requested.
        space(4L << 20);
        GameDeliveryService.Snapshot refused = run();
        assertEquals("error", refused.stage);
        assertEquals("Для установки нужно ещё 0.1 ГБ свободного места. Освободите память и повторите.", refused.message);
        assertEquals(List.of(), server.archive.served());
    }

    @Test public void installedFilesAreCheckedAndAnArchiveNotMatchingTheGameLeavesThem() throws Exception {
        Phone.installGame();
        GameDelivery delivery = GameDeliveryService.delivery(GameDeliveryService.config(Phone.app()));
        byte[] inizh = Files.readAllBytes(new File(root, "INIZH.big").toPath());
        File archive = new File(Phone.app().getCacheDir(), "other.zip");
        // Each archive differs from the installed game in one way: an extra entry, a missing
        // W3DZH.big, or one flipped byte in INIZH.big.
        for (String change : new String[] {"extra", "missing", "changed"}) {
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(System.getProperty("zerohour.archive")));
                 ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                    byte[] bytes = in.readAllBytes();
                    if (change.equals("missing") && entry.getName().equals("W3DZH.big")) continue;
                    if (change.equals("changed") && entry.getName().equals("INIZH.big")) bytes[200] ^= 1;
                    // A fresh ZipEntry carries no size or CRC from the source, so the stream
                    // computes them for the possibly changed bytes.
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(bytes);
                }
                if (change.equals("extra")) { out.putNextEntry(new ZipEntry("Extra.big")); out.write(1); }
            }
            try {
                delivery.install(archive, root, (phase, done, total, rate) -> {});
                // Thrown outside the IOException catch, so an install that succeeds fails the
                // test.
                throw new AssertionError(change + " archive installed");
            } catch (IOException refused) {
                // A refused archive leaves the installed game ready and INIZH.big byte for byte as
                // it was.
                assertTrue(delivery.ready(root));
                assertTrue(change, Arrays.equals(inizh, Files.readAllBytes(new File(root, "INIZH.big").toPath())));
            }
        }

        // Removing this script leaves ready() true, while a W3DZH.big cut to 5_119 bytes or a
        // missing ZH_Generals/INI.big makes it false.
        new File(root, "Data/Scripts/SkirmishScripts.scb").delete();
        assertTrue(delivery.ready(root));
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "W3DZH.big"), "rw")) { big.setLength(5_119); }
        assertFalse(delivery.ready(root));
        Phone.installGame();
        new File(root, "ZH_Generals/INI.big").delete();
        assertFalse(delivery.ready(root));
    }
}
