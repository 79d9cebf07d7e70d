/*
 * Robolectric tests for MobsikDownloadJournal and its job. Events and integrity reports are kept
 * in named queues that load returns. The scheduled job sends them when the network has internet
 * and asks to be rescheduled otherwise. integrity() returns the server's answer to the caller at
 * once, while the report waits in its queue until metadata supplies a file id.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Download events and integrity reports wait in the journal until the job delivers them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJournalTest {
    /**
     * Path on the telemetry host where integrity reports are posted.
     */
    static final String CONTROLLER = "/engine/ajax/controller.php";

    /** Runs the journal's job as the system would; true if it asks to be rescheduled. */
    static boolean runJob() throws InterruptedException {
        MobsikDownloadJournalJob job = Robolectric.buildService(MobsikDownloadJournalJob.class).create().get();
        // onStartJob must return true: sending goes on after it returns, until the job calls
        // jobFinished.
        assertTrue(job.onStartJob(new JobParameters(null, "", MobsikDownloadJournal.JOB, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null)));
        ShadowJobService shadow = Shadow.extract(job);
        // Polls until the job has finished, then returns whether it asked to be rescheduled.
        Phone.until(shadow::getIsJobFinished);
        return shadow.getIsRescheduleNeeded();
    }

    static void online() {
        ConnectivityManager connectivity = Phone.app().getSystemService(ConnectivityManager.class);
        // Without this the network lacks the internet capability, and the first run below shows
        // that the job then keeps the event and reschedules.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    static JSONArray queued(MobsikDownloadJournal journal, String queue) throws Exception {
        // Awaits a no-op on the journal's WORKER before load, so the read comes after work already
        // handed to that executor.
        MobsikDownloadJournal.WORKER.submit(() -> null).get();
        return journal.load(queue);
    }

    @Test public void theJobSendsQueuedEventsOnceTheNetworkHasInternet() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            MobsikDownloadJournal journal = new MobsikDownloadJournal(Phone.app());
            journal.event("checksum_ok", "bytes=14985");
            assertEquals(1, queued(journal, "events").length());
            // Queuing an event schedules the job, which asks only for some network; internet is
            // checked when the job runs.
            assertEquals(JobInfo.NETWORK_TYPE_ANY, Phone.app().getSystemService(JobScheduler.class).getPendingJob(MobsikDownloadJournal.JOB).getNetworkType());

            // Without internet the job sends nothing and asks to be rescheduled.
            assertTrue(runJob());
            assertTrue(server.received("telemetry.example", "/api/app_log.php").isEmpty());

            online();
            assertFalse(runJob());
            JSONArray sent = server.received("telemetry.example", "/api/app_log.php").get(0).json().getJSONArray("events");
            assertEquals("checksum_ok", sent.getJSONObject(0).getString("message"));
            // network() names the transport the job saw, here "wifi".
            assertEquals("wifi", journal.network());
            assertEquals(0, queued(journal, "events").length());
        }
    }

    static String integrity(MobsikDownloadJournal journal) throws Exception {
        // Host, hashes, sizes and counts stay fixed; only the server's answer changes between
        // calls.
        return journal.integrity("files.example", "aa", "bb", 14985, 14000, 1, 0);
    }

    @Test public void integrityRepliesReachTheCallerAndReportsWaitForAFileId() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            online();
            MobsikDownloadJournal journal = new MobsikDownloadJournal(Phone.app());
            // No file id is known yet, so the report stays queued and the job posts nothing, while
            // the caller still gets "retry".
            assertEquals("retry", integrity(journal));
            assertFalse(runJob());
            assertTrue(server.received("telemetry.example", CONTROLLER).isEmpty());
            assertEquals(1, queued(journal, "integrity").length());

            // Once metadata supplies id 7, the next job run posts the waiting report with that
            // file_id.
            journal.metadata(7);
            assertFalse(runJob());
            assertEquals(7, server.received("telemetry.example", CONTROLLER).get(0).json().getLong("file_id"));
            assertEquals(0, queued(journal, "integrity").length());

            server.integrityAction = "stop";
            assertEquals("stop", integrity(journal));
            server.integrityAction = "retry_mirror";
            server.mirror = "https://files.example/mirror/GameData.zip";
            // A retry_mirror answer yields the mirror URL only when it is https; the http mirror
            // below falls back to "retry".
            assertEquals(server.mirror, integrity(journal));
            server.mirror = "http://files.example/mirror/GameData.zip";
            assertEquals("retry", integrity(journal));
            // With a file id known, these reports go out at once and nothing is left queued.
            assertEquals(0, queued(journal, "integrity").length());

            // When telemetry is refused the caller still gets "retry", the job asks to be
            // rescheduled, and both the report and events stay queued.
            server.telemetryAccepts = false;
            assertEquals("retry", integrity(journal));
            assertTrue(runJob());
            assertEquals(1, queued(journal, "integrity").length());
            assertTrue(queued(journal, "events").length() > 0);
        }
    }
}
