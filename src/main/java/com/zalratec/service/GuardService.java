/*
 * Keeps a push service component running through a periodic job. scheduleJob registers this
 * JobService with JobScheduler to run every ten minutes, and each run of onStartJob asks the
 * system to start that component by its class name. Both steps catch any Throwable, so neither
 * scheduling nor a job run throws.
 */
package com.zalratec.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zalratec.ReaderApplication;
import com.utils.log.Log.Logger;

import java.util.concurrent.TimeUnit;

/**
 * 周期性任务，用于拉起推送服务
 */
public class GuardService extends JobService {
    private static final String TAG = JobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent intent = new Intent();
            // The target is named only by class name, so a missing or refused component ends up as
            // a Throwable that is caught and dropped.
            intent.setComponent(new ComponentName(getApplicationContext(), "com.xiaomi.push.service.XMPushService"));
            getApplicationContext().startService(intent);
        } catch (Throwable e) {
        }
        // Tell system we already done our job here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }


    private boolean started = true;

    public static void scheduleJob() {
        try {
            Context context = ReaderApplication.getAppContext();
            // Job id 1 identifies this job, and scheduling again with the same id replaces the
            // earlier job rather than adding a second one.
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(ReaderApplication.getAppContext(), GuardService.class));
            builder.setPeriodic(TimeUnit.MINUTES.toMillis(10));
            // The job is not persisted, so it is dropped on reboot until scheduleJob is called
            // again.
            builder.setPersisted(false);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        } catch (Throwable e) {
            Logger.log(TAG, "scheduler", e);
        }
    }
}
