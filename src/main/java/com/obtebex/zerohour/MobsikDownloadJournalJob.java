/*
 * JobService that runs the journal's flush on the shared WORKER thread and asks for a retry while
 * sendable items remain or a failure occurred.
 */
package com.obtebex.zerohour;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public final class MobsikDownloadJournalJob extends JobService {
    /**
     * Returning true tells the system the work continues on WORKER. jobFinished ends it, and a
     * true flag applies the backoff set in schedule.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        MobsikDownloadJournal.WORKER.execute(() -> {
            boolean reschedule;
            try {
                MobsikDownloadJournal journal = new MobsikDownloadJournal(this);
                journal.flush();
                reschedule = journal.pending();
            } catch (Exception e) {
                Log.w("GeneralsDownload", "Telemetry deferred: " + e.getClass().getSimpleName());
                reschedule = true;
            }
            jobFinished(parameters, reschedule);
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
