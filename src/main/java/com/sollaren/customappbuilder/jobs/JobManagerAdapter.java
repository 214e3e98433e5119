package com.sollaren.customappbuilder.jobs;

/**
 * Schedules the BaseJob workers. One job stands under each tag; with replace a new request
 * cancels the one already there, otherwise it runs after one that is running (a start keeps that
 * one) and takes the place of one that is only waiting.
 */
public interface JobManagerAdapter {
    /**
     * Runs the job once after delayMs; a run that asks for a retry is run again after backoffMs
     * (growing exponentially).
     */
    void scheduleJob(String tag, Class<? extends BaseJob> jobClass, long delayMs, long backoffMs, boolean replace);

    default void scheduleJob(String tag, Class<? extends BaseJob> jobClass, long delayMs, long backoffMs) {
        scheduleJob(tag, jobClass, delayMs, backoffMs, true);
    }

    /**
     * Runs the job once, now. Without replace, a run of the tag that is going on, or a start that
     * waits to run, is kept instead.
     */
    void startJob(String tag, Class<? extends BaseJob> jobClass, long backoffMs, boolean replace);

    void cancelJob(String tag);

    void cancelAllJobs();
}
