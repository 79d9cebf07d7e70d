/*
 * Collects local event, crash and stderr logs into a temporary bug report after the user consents,
 * queues it with a device description and tries to send it at once, then relies on a JobScheduler
 * job to retry whatever the queue still holds. Every disk and network step runs on the single
 * WORKER thread, so submit, resume and retry touch the queue one at a time. UI feedback is posted
 * back to the activity's main thread. After each drain, schedule reads the queue's next due time
 * and either books the retry job or cancels it, and resume re-arms that job on a later launch.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MobsikBugReports {
    /**
     * Fixed job id, so each schedule call replaces the pending retry job and cancel finds the same
     * one.
     */
    private static final int JOB = 15_681_024;
    /**
     * A single thread keeps report collection, queue updates and draining strictly in order.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable ->
        new Thread(runnable, "Generals-bug-reports"));
    /**
     * Set on the main thread when a submission starts and cleared only in the UI callback after
     * the worker finishes, so repeated taps on send while a report is in flight are dropped.
     */
    private static boolean submitting;

    /**
     * The queue lives in the no-backup directory; constructing it can throw IOException, which
     * each caller handles.
     */
    private static MobsikBugReportQueue queue(Context context) throws IOException {
        return new MobsikBugReportQueue(new File(context.getNoBackupFilesDir(), "bug-reports"));
    }

    static void confirm(Activity activity) {
        new MobsikDialog.Builder(activity)
            .setTitle(R.string.bug_report_title)
            .setMessage(R.string.bug_report_consent)
            .setPositiveButton(R.string.bug_report_send, (dialog, which) -> submit(activity))
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {})
            .show();
    }

    private static void submit(Activity activity) {
        if (submitting) return;
        submitting = true;
        // Work inside the worker uses the application context, so file access does not depend on
        // the activity staying alive.
        Context context = activity.getApplicationContext();
        MobsikDialog.notice(activity, activity.getString(R.string.bug_report_sending));
        WORKER.execute(() -> {
            // Stays "failed" unless collect finds nothing to send or drain returns its own status;
            // any exception also leaves it at "failed".
            String status = "failed";
            File report = null;
            try {
                report = File.createTempFile("bug-report-", ".txt", context.getCacheDir());
                List<File> files = new ArrayList<>();
                // Each log is paired with its previous rotation, which is listed before the
                // current file.
                for (String name : new String[]{
                    "mobsik-events.jsonl.prev", "mobsik-events.jsonl",
                    "crash-prev.log", "crash.log"
                }) files.add(new File(context.getFilesDir(), name));
                // The external files directory can be null, and the stderr logs are then left out
                // of the report.
                File external = context.getExternalFilesDir(null);
                if (external != null) {
                    files.add(new File(external, "generals-stderr-prev.log"));
                    files.add(new File(external, "generals-stderr.log"));
                }
                // When collect returns false there is nothing to queue, and the user sees the
                // "empty" message instead.
                if (!MobsikBugReportQueue.collect(report,
                        "Generals Zero Hour | news=15681 | version=1.4.0-mobsik.36-match-survival | build=10436 | "
                            + MobsikSupportId.report(), files))
                    status = "empty";
                else {
                    MobsikBugReportQueue queue = queue(context);
                    // The device line uses the first supported ABI, which is the device's
                    // preferred one.
                    queue.enqueue(report, Build.MANUFACTURER + " " + Build.MODEL
                        + ", Android " + Build.VERSION.RELEASE + ", " + Build.SUPPORTED_ABIS[0]);
                    // drain tries to send now and returns the status passed to message(); schedule
                    // then books a retry for whatever remains queued.
                    status = queue.drain(System.currentTimeMillis(), new MobsikBugReportTransport());
                    schedule(context, queue);
                }
            } catch (Exception e) {
                Log.w("GeneralsBugReport", "Report preparation or scheduling failed: "
                    + e.getClass().getSimpleName());
            } finally {
                // The temporary file is removed whether or not it was queued; a failed delete is
                // logged only if the file still exists.
                if (report != null && !report.delete() && report.exists())
                    Log.w("GeneralsBugReport", "Temporary report cleanup failed");
            }
            String result = status;
            // submitting is reset even when the activity is gone, so a later screen can send
            // again; the notice is skipped for a finishing or destroyed activity.
            activity.runOnUiThread(() -> {
                submitting = false;
                if (!activity.isFinishing() && !activity.isDestroyed())
                    MobsikDialog.notice(activity, activity.getString(message(result)));
            });
        });
    }

    /**
     * Maps a collect or drain status to its message; any unrecognized status, including "failed",
     * falls through to the generic failure text.
     */
    private static int message(String status) {
        switch (status) {
            case "sent": return R.string.bug_report_sent;
            case "queued": return R.string.bug_report_queued;
            case "unknown_game": return R.string.bug_report_unknown;
            case "rejected": return R.string.bug_report_rejected;
            case "empty": return R.string.bug_report_empty;
            default: return R.string.bug_report_failed;
        }
    }

    static void resume(Context context) {
        Context app = context.getApplicationContext();
        // Runs on WORKER so that re-arming the job never overlaps a drain already running there.
        WORKER.execute(() -> {
            try { schedule(app, queue(app)); }
            catch (IOException e) { Log.w("GeneralsBugReport", "Could not resume report queue"); }
        });
    }

    /**
     * Callers run this on WORKER. A negative next time means nothing is pending, so the job is
     * cancelled. Otherwise the delay is at least one second: an entry due in 30 s gives 30000 ms,
     * and an overdue entry gives 1000 ms.
     */
    static void schedule(Context context, MobsikBugReportQueue queue) throws IOException {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        long next = queue.next();
        if (next < 0) {
            scheduler.cancel(JOB);
            return;
        }
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, MobsikBugReportJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(Math.max(1000, next - System.currentTimeMillis()))
            .build();
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS)
            Log.w("GeneralsBugReport", "Report retry will resume on next launch");
    }

    /**
     * Job entry point. It drains on WORKER, reports the job done without a reschedule, then books
     * a new job for the next due entry. An exception instead asks the system to reschedule the job
     * with its backoff.
     */
    static void retry(Context context, JobParameters params, JobService service) {
        WORKER.execute(() -> {
            try {
                MobsikBugReportQueue queue = queue(context);
                queue.drain(System.currentTimeMillis(), new MobsikBugReportTransport());
                service.jobFinished(params, false);
                schedule(context, queue);
            } catch (Exception e) {
                Log.w("GeneralsBugReport", "Report retry deferred");
                service.jobFinished(params, true);
            }
        });
    }
}
