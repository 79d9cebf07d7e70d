/*
 * Robolectric tests for the bug report sent from the settings screen. settingsWithLogs writes a
 * crash log and an engine log and opens the screen. report() taps the report button, confirms the
 * consent dialog and returns the notice that replaces the sending message. The tests check the
 * uploaded body and the empty queue on success, the 60 s then 120 s wait and the job's later send
 * when offline, and the notice for each server refusal and for a queue folder that cannot be used.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

/** A bug report from the settings screen, sent at once or later by the job. */
@RunWith(RobolectricTestRunner.class)
// Instrumenting the app's classes puts their System.currentTimeMillis on the test's clock.
@Config(qualifiers = "ru-w800dp-h480dp-xhdpi", instrumentedPackages = "com.obtebex.zerohour")
public class BugReportTest {
    /**
     * Shown as soon as the report is confirmed; report() polls until the outcome replaces it.
     */
    static final String SENDING = "Отчёт готовится и отправляется…";

    /**
     * Finds the notice by its tag in the activity's window and returns "" while none is shown, so
     * the polling in report() never meets null.
     */
    static String notice(Activity activity) {
        View notice = activity.getWindow().getDecorView().findViewWithTag("mobsik-notice");
        return notice == null ? "" : ((TextView) notice).getText().toString();
    }

    /** Taps "send a report", agrees in the consent dialog and waits for the result notice. */
    static String report(Activity settings) throws Exception {
        Phone.tap(settings, "Отправить отчёт");
        Dialog consent = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        consent.getWindow().getDecorView().findViewsWithText(found, "В отчёт входят журнал событий", View.FIND_VIEWS_WITH_TEXT);
        // The consent text must appear exactly once, in a dialog that is showing, before anything
        // is confirmed.
        assertTrue(consent.isShowing() && found.size() == 1);
        consent.getWindow().getDecorView().findViewsWithText(found, "Отправить", View.FIND_VIEWS_WITH_TEXT);
        // The search for the send label can match views other than the button, so only the first
        // Button among the matches is clicked.
        found.stream().filter(view -> view instanceof Button).findFirst().get().performClick();
        // The sending notice is checked right after the click, before any server answer could
        // replace it.
        assertEquals(SENDING, notice(settings));
        Phone.until(() -> !notice(settings).equals(SENDING));
        return notice(settings);
    }

    static void log(File dir, String name, String text) throws Exception { Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8")); }

    /**
     * The crash log goes to internal files and the engine's stderr log to external files; both
     * exist before the activity is built and the report is sent.
     */
    static Activity settingsWithLogs() throws Exception {
        log(Phone.app().getFilesDir(), "crash.log", "java.lang.IllegalStateException: boom\n");
        log(Phone.app().getExternalFilesDir(null), "generals-stderr.log", "engine: missing texture\n");
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    static List<StandInServer.Received> uploads(StandInServer server) { return server.received("api.example", "/generals-api/v1/bug-reports"); }

    static JobScheduler jobs() { return (JobScheduler) Phone.app().getSystemService(Context.JOB_SCHEDULER_SERVICE); }

    /**
     * Opens the same bug-reports folder under no-backup files. next() gives the due time of the
     * next queued report, or -1 when the queue is empty.
     */
    static MobsikBugReportQueue queue() throws Exception { return new MobsikBugReportQueue(new File(Phone.app().getNoBackupFilesDir(), "bug-reports")); }

    @Test public void settingsSendsTheReportWithItsLogs() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            Activity settings = settingsWithLogs();
            assertEquals("Отчёт отправлен. Спасибо!", report(settings));
            String body = uploads(server).get(0).body;
            assertTrue(body, body.startsWith("Device: ") && body.contains("\nGenerals Zero Hour | news=15681 | version=1.4.0-mobsik.36-match-survival | build=10436 | install_id="));
            assertTrue(body, body.contains("\n===== crash.log =====\njava.lang.IllegalStateException: boom\n") && body.contains("\n===== generals-stderr.log =====\nengine: missing texture\n"));
            // A delivered report leaves nothing queued and no job pending.
            assertEquals(-1, queue().next());
            assertEquals(0, jobs().getAllPendingJobs().size());
        }
    }

    @Test public void anOfflineReportWaitsAndTheJobSendsItLater() throws Exception {
        Activity settings = settingsWithLogs();
        assertEquals("Нет связи с сервером. Отчёт сохранён и будет отправлен автоматически позже.", report(settings));
        MobsikBugReportQueue queue = queue();
        long due = queue.next();
        // The first wait is 60 s from now; the 2 s tolerance covers the time the report itself
        // took.
        assertEquals(60_000, due - ShadowSystem.currentTimeMillis(), 2_000);
        assertEquals(1, jobs().getAllPendingJobs().size());

        // Still offline when the job runs: the report waits twice as long.
        Phone.idleFor(61_000);
        runJob();
        // The job works in the background, so the test polls until the due time moves past the
        // first one. The new wait doubles to 120 s.
        Phone.until(() -> queue.next() > due);
        assertEquals(120_000, queue.next() - ShadowSystem.currentTimeMillis(), 2_000);

        try (StandInServer server = StandInServer.start()) {
            // With the server up and the 120 s wait over, the job sends the single report and
            // leaves no job pending.
            Phone.idleFor(121_000);
            runJob();
            Phone.until(() -> jobs().getAllPendingJobs().isEmpty());
            assertEquals(1, uploads(server).size());
            assertEquals(-1, queue.next());
        }
    }

    static void runJob() {
        MobsikBugReportJob job = Robolectric.buildService(MobsikBugReportJob.class).create().get();
        // Calls onStartJob directly, as the system would, with parameters built for this job.
        job.onStartJob(new JobParameters(null, "", 15_681_024, new PersistableBundle(), null, null, 0, false, false, false, null, null, null));
    }

    @Test public void eachServerAnswerAndLocalFailureHasItsNotice() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            Activity settings = Robolectric.buildActivity(SetupActivity.class).setup().get();
            // With no log files written, nothing is uploaded and the notice says there is nothing
            // to send yet.
            assertEquals("Пока нечего отправлять: журналы ещё не записаны.", report(settings));
            assertEquals(0, uploads(server).size());

            // Only the log files matter here; the report below still uses the first screen, which
            // reads the logs when reporting.
            settingsWithLogs();
            // Clearing the server's accepted games makes it refuse this game. Re-adding "15681"
            // and setting the limit makes the next report rejected instead, and a rejected report
            // is not kept in the queue.
            server.bugReports.games.clear();
            assertEquals("Сервер не принял отчёт для этой игры. Обновите приложение и повторите.", report(settings));
            server.bugReports.games.add("15681");
            server.bugReports.limit = 100;
            assertEquals("Сервер отклонил отчёт.", report(settings));
            assertEquals(-1, queue().next());

            // The queue folder is empty after the rejections, so delete() removes it, and a plain
            // file then takes its name so the local queue fails.
            new File(Phone.app().getNoBackupFilesDir(), "bug-reports").delete();
            log(Phone.app().getNoBackupFilesDir(), "bug-reports", "not a folder");
            assertEquals("Не удалось отправить отчёт. Повторите позже.", report(settings));
            // Only the two refused reports reached the server; the local failure sent nothing.
            assertEquals(2, uploads(server).size());
        }
    }
}
