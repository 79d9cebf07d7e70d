/*
 * Passes each scheduled job, with its parameters, to MobsikBugReports.retry and reports the work
 * as still running; a stopped job asks to be rescheduled.
 */
package com.obtebex.zerohour;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class MobsikBugReportJob extends JobService {
    @Override public boolean onStartJob(JobParameters parameters) {
        MobsikBugReports.retry(getApplicationContext(), parameters, this);
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
