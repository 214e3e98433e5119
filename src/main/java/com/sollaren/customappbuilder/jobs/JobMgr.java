/*
 * Process-wide singleton that owns the job adapter and decides which periodic jobs run. init
 * builds the adapter, cancels whatever was queued, hands the adapter to BaseJob and then calls
 * startJobs. That order puts the adapter in place before any job's static scheduleJob uses it.
 * startJobs gates three job groups on database, login and logout state, and the started flags
 * record what was launched until a cancel clears them. The class also holds the per-tag extras
 * Bundles that BaseJobWork reads and writes.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.os.Bundle;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.transport.GroupDownloadJob;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.transport.TransportJobThread;
import com.sollaren.customappbuilder.transport.UserDownloadJob;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobMgr {
    private static final Logger Log = LoggerFactory.getLogger(JobMgr.class);

    protected JobManagerAdapter jobManagerAdapter;
    private static JobMgr instance;
    private boolean coreJobsStarted;
    private boolean downloadJobsStarted;
    private boolean purgeJobStarted;
    /**
     * Per-tag Bundles kept only in memory, so they are lost with the process and cleared by
     * cancelAllJobs.
     */
    private HashMap<String, Bundle> extras = new HashMap<>();

    private JobMgr() {
    }

    public static synchronized JobMgr getInstance() {
        if (instance == null) {
            instance = new JobMgr();
        }
        return instance;
    }

    private boolean shouldCoreJobsBeStarted(IDataAccess dataAccess) {
        return dataAccess.isUserDatabaseOpen() && dataAccess.isLoggedIn() && dataAccess.getLoginError() == null;
    }

    private boolean shouldDownloadJobsBeStarted(IDataAccess dataAccess) {
        // Download jobs need everything core jobs need, plus no logout in progress and the
        // messaging module present.
        return shouldCoreJobsBeStarted(dataAccess) && !dataAccess.isLoggingOut() && dataAccess.getModules(false).isMessagingModulePresent();
    }

    private boolean shouldPurgeJobBeStarted(IDataAccess dataAccess) {
        return shouldCoreJobsBeStarted(dataAccess) && !dataAccess.isLoggingOut();
    }

    private void startCoreJobs(Context context, IDataAccess dataAccess) {
        Log.debug("Starting core jobs");
        // During a logout only the transport and push-registration jobs run, through startJob
        // rather than scheduleJob. The transport thread and the password check are skipped.
        if(!dataAccess.isLoggingOut()) {
            TransportJob.scheduleJob();
            TransportJobThread.getInstance().initJobThread(context);
            PushRegJob.scheduleJob();
            if(BuildConfigUtils.isSecure()) {
                PasswordStatusJob.scheduleJob();
            }
        } else {
            TransportJob.startJob();
            PushRegJob.startJob();
        }
        coreJobsStarted = true;
    }

    public void init(Context context, IDataAccess dataAccess) {
        jobManagerAdapter = new WMJobManagerAdapterImpl(context);
        // Drops jobs left queued from earlier, so each init starts from an empty set.
        jobManagerAdapter.cancelAllJobs();
        // Must come before startJobs, because every job's static scheduleJob reads BaseJob's
        // adapter field.
        BaseJob.injectJobManagerAdapter(jobManagerAdapter);
        startJobs(context, dataAccess);
    }

    public void startJobs(Context context, IDataAccess dataAccess) {
        if (shouldCoreJobsBeStarted(dataAccess)) {
            startCoreJobs(context, dataAccess);
        }
        if (shouldPurgeJobBeStarted(dataAccess)) {
            startPurgeJob();
        }
        if (shouldDownloadJobsBeStarted(dataAccess)) {
            startDownloadJobs();
        }
    }

    public void startDownloadJobs() {
        Log.debug("Starting download jobs");
        UserDownloadJob.scheduleJob();
        GroupDownloadJob.scheduleJob();
        downloadJobsStarted = true;
    }

    private void startPurgeJob() {
        Log.debug("Starting purge job");
        PurgeJob.scheduleJob();
        purgeJobStarted = true;
    }

    public void startTransportJob() {
        // In test mode the transport job is not started from here.
        if (!MainApp.getInstance().getTestMode()) {
            TransportJob.startJob();
        }
    }

    public void cancelAllJobs() {
        Log.debug("Cancelling all jobs");
        // Stops the transport thread as well as queued work. Clearing extras means the next runs
        // begin with empty Bundles.
        TransportJobThread.getInstance().cancelJobThread();
        jobManagerAdapter.cancelAllJobs();
        extras.clear();
        coreJobsStarted = false;
        purgeJobStarted = false;
        downloadJobsStarted = false;
    }

    public void cancelDownloadJobs() {
        Log.debug("Canceling download jobs");
        // Cancelled by literal tags, which must equal the tags those jobs are scheduled under.
        jobManagerAdapter.cancelJob("user_download_job");
        jobManagerAdapter.cancelJob("group_download_job");
        downloadJobsStarted = false;
    }

    public void cancelPurgeJob() {
        Log.debug("Canceling purge job");
        jobManagerAdapter.cancelJob(PurgeJob.TAG);
        purgeJobStarted = false;
    }

    public void saveExtra(String tag, Bundle extra) {
        extras.put(tag, extra);
    }

    public Bundle getExtra(String tag) {
        return extras.get(tag);
    }

    public boolean isCoreJobsStarted() {
        return coreJobsStarted;
    }

    public boolean isDownloadJobsStarted() {
        return downloadJobsStarted;
    }

    public boolean isPurgeJobStarted() {
        return purgeJobStarted;
    }
}
