package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide thread that drains the transport queue right away ("thread" scheme of
 * TransportJobWork) each time runJobThread() is called, e.g. after locations or events are queued.
 * Requests made while a run is going on are folded into one further run. Items it cannot send are
 * left to the TransportJob schedule.
 */
public class TransportJobThread {
    private static final Logger Log = LoggerFactory.getLogger(TransportJobThread.class);
    private static TransportJobThread instance;

    private Context context;
    private Thread thread;
    private boolean runRequested;

    private TransportJobThread() {
    }

    public static synchronized TransportJobThread getInstance() {
        if (instance == null) {
            instance = new TransportJobThread();
        }
        return instance;
    }

    public synchronized void initJobThread(Context context) {
        this.context = context.getApplicationContext();
        if (thread == null) {
            Log.debug("initJobThread(): Starting");
            thread = new Thread(this::loop, "TransportJobThread");
            thread.start();
        }
    }

    public synchronized void runJobThread() {
        if (thread == null) {
            Log.debug("runJobThread(): Thread not started");
            return;
        }
        runRequested = true;
        notifyAll();
    }

    public synchronized void cancelJobThread() {
        if (thread != null) {
            Log.debug("cancelJobThread(): Stopping");
            thread.interrupt();
            thread = null;
            runRequested = false;
            notifyAll();
        }
    }

    private void loop() {
        Thread self = Thread.currentThread();
        while (true) {
            Context runContext;
            synchronized (this) {
                try {
                    while (!runRequested && thread == self) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (thread != self) {
                    return;
                }
                runRequested = false;
                runContext = context;
            }

            long next = new TransportJobWork("thread", DataAccess.getInstance(),
                    TransportManager.getInstance().getCabApiClient()).run(runContext, null);
            synchronized (this) {
                if (thread != self) {
                    return;
                }
            }
            if (next != BaseJob.CANCEL) {
                // Failed or waiting items go to the job schedule.
                TransportJob.scheduleJob();
            }
        }
    }
}
