/*
 * Counts finished requests and gathers their errors under this object's monitor. Each success or
 * error increments responseCount and calls notify, waking one thread waiting on the instance.
 */
package com.sollaren.customappbuilder.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple RequestListener to be used with one or more parallel requests.
 */
public class ParallelRequestListener implements RequestListener {
    private int responseCount = 0;
    private List<TransportError> errors;

    public ParallelRequestListener() {
        errors = new ArrayList<>();
    }

    /**
     * Records an error without counting a response, unlike onRequestError.
     */
    public void addError(TransportError error) {
        synchronized (this) {
            errors.add(error);
        }
    }

    public List<TransportError> getErrors() {
        synchronized (this) {
            // Returns the live list, not a copy, so later additions show up in it outside the
            // lock.
            return errors;
        }
    }

    public int getResponseCount() {
        synchronized (this) {
            return responseCount;
        }
    }

    @Override
    public void onRequestError(TransportError error) {
        synchronized (this) {
            responseCount++;
            errors.add(error);
            notify();
        }
    }

    /**
     * Progress neither counts nor notifies.
     */
    @Override
    public void onRequestProgress(String tag) {
    }

    @Override
    public void onRequestSuccess(Object o) {
        synchronized (this) {
            responseCount++;
            notify();
        }
    }
}
