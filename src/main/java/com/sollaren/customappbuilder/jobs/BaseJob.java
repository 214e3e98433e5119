/*
 * Base worker that checks app startup and then hands the run to a subclass-supplied BaseJobWork,
 * turning the long it returns into the next step. Subclasses set jobWork and tag in their
 * constructors. The static JobManagerAdapter must be injected, as JobMgr.init does, before any job
 * schedules or reschedules itself.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.sollaren.customappbuilder.main.MainApp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseJob extends Worker {
    protected static final Logger Log = LoggerFactory.getLogger(BaseJob.class);

    /**
     * Backoff passed with every reschedule: 30,000 ms.
     */
    public static final long DEFAULT_BACKOFF_DELAY_MS = 30000;
    /**
     * Sentinel return values of BaseJobWork.run: -1 asks WorkManager to retry with backoff, 0
     * stops the chain, and any other value is the delay in ms before the next run.
     */
    public static final long RESCHEDULE = -1;
    public static final long CANCEL = 0;

    protected String tag;
    protected BaseJobWork jobWork;
    protected static JobManagerAdapter jobManagerAdapter;

    @NonNull
    @Override
    public Result doWork() {
        Log.debug("doWork(): {}, {}", this.getClass().getName(), tag);
        if(!MainApp.getInstance().isAppStartupComplete()) {
            Log.error("doWork(): App startup not complete yet");
            // Failure ends this work without a retry or reschedule, so the job stays stopped until
            // something schedules it again.
            return Result.failure();
        }
        if(jobWork != null) {
            long next = jobWork.run(getApplicationContext(), this);
            if(next == RESCHEDULE) {
                return Result.retry();
            } else if(next == CANCEL) {
                //do nothing
            } else { //reschedule
                // Chains a fresh run after next ms under the same tag; this run then reports
                // success.
                jobManagerAdapter.scheduleJob(tag, this.getClass(), next, DEFAULT_BACKOFF_DELAY_MS, false);
            }
        } else {
            Log.error("doWork(): jobWork is null");
            return Result.failure();
        }

        return Result.success();
    }

    public BaseJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void injectJobManagerAdapter(JobManagerAdapter adapter) {
        jobManagerAdapter = adapter;
    }

    /**
     * Maps to WorkManager's stopped flag; the work classes poll it and then return CANCEL.
     */
    public boolean isCancelled() {
        return super.isStopped();
    }
}
