/*
 * Shared base for job work. A subclass's run decides what to do and returns a BaseJob schedule
 * value kept in nextSchedule. Requests are sent with this object as the listener. The transport
 * callbacks set state and nextSchedule, then notify syncObj so that a worker blocked in
 * waitWhileSending wakes. Per-tag extras are loaded from JobMgr at construction and written back
 * with saveExtras, so values carry over between runs of the same tag.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.os.Bundle;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;

import org.slf4j.Logger;

public abstract class BaseJobWork implements RequestListener {
    public enum StateEnum {IDLE, SENDING, SENT, ERROR}

    /**
     * Must be set to SENDING before a request is issued; the callbacks then move it to SENT or
     * ERROR, and waitWhileSending loops on it.
     */
    protected StateEnum state = StateEnum.IDLE;
    protected Object syncObj = new Object();
    protected Bundle extras;
    /**
     * Value that run returns: a delay in ms, BaseJob.CANCEL or BaseJob.RESCHEDULE. okToDoJobWork
     * and the error callback may overwrite it.
     */
    protected long nextSchedule;
    protected boolean ignoreInvalidInputErrors;
    protected TransportError transportError;
    protected String tag;
    protected Logger log;
    protected IDataAccess dataAccess;
    protected ICabApiClient cabApiClient;

    public abstract long run(Context context, BaseJob job);

    public BaseJobWork(String tag, Logger log, IDataAccess dataAccess, ICabApiClient cabApiClient) {
        this.tag = tag;
        this.log = log;
        this.dataAccess = dataAccess;
        this.cabApiClient = cabApiClient;
        // This is the Bundle saved by an earlier run under this tag, or a new empty one on the
        // first run or after JobMgr cleared its map.
        extras = JobMgr.getInstance().getExtra(tag);
        if(extras == null) {
            extras = new Bundle();
        }
    }

    /**
     * Checks run in order and the first failure wins. A closed user database or a pending login
     * error cancels future runs. A missing network connection, checked only when wifiMandatory is
     * true, asks for a retry.
     */
    protected boolean okToDoJobWork(boolean wifiMandatory) {
        boolean okayToDo = true;
        if(!dataAccess.isUserDatabaseOpen()) {
            nextSchedule = BaseJob.CANCEL;
            log.debug("Db is closed");
            okayToDo = false;
        } else if(dataAccess.getLoginError() != null) {
            //Don't schedule another work until this error has been dealt with.
            nextSchedule = BaseJob.CANCEL;
            log.debug("Login error present");
            okayToDo = false;
        } else if(wifiMandatory && !NetworkMonitor.getInstance().isNetworkDataAvailable()) {
            nextSchedule = BaseJob.RESCHEDULE;
            log.debug("No network connection exists");
            okayToDo = false;
        }
        return okayToDo;
    }

    @Override
    public void onRequestProgress(String tag) {
    }

    @Override
    public void onRequestError(TransportError transportError) {
        log.debug("onRequestError(): {}", transportError.toString());
        state = StateEnum.ERROR;
        this.transportError = transportError;
        // Auth failures store the error and stop this job. While the error is set, okToDoJobWork
        // and JobMgr's start checks both refuse further work.
        if(transportError.isUnauthroizedOrForbiddenOrGone()) {
            //Save the login error and stop scheduling this work.
            dataAccess.saveLoginError(transportError);
            nextSchedule = BaseJob.CANCEL;
        } else if(transportError.isInvalidInputError() && ignoreInvalidInputErrors &&
                !transportError.getBinarySubmissionError()) {
            //Treat ignored invalid input errors as sent.
            state = StateEnum.SENT;
        }

        synchronized (syncObj) {
            syncObj.notify();
        }
    }

    @Override
    public void onRequestSuccess(Object response) {
        log.debug("onRequestSuccess(): Enter");
        state = StateEnum.SENT;
        this.transportError = null;

        synchronized (syncObj) {
            syncObj.notify();
        }
    }

    /**
     * Blocks until a callback moves state off SENDING. A callback that came before the wait has
     * already changed state, so its notify is not missed.
     */
    protected void waitWhileSending() throws InterruptedException {
        synchronized (syncObj) {
            while (state == StateEnum.SENDING) {
                syncObj.wait();
            }
        }
    }

    protected void saveExtras() {
        JobMgr.getInstance().saveExtra(tag, extras);
    }
}
