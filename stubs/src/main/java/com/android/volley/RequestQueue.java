/*
 * Stand-in for Volley's RequestQueue (com.android.volley): runs each request on a small thread
 * pool through an HTTP stack, retries as the request's RetryPolicy says, and delivers on the main
 * Looper. It keeps no response cache (README, "Stand-ins").
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.toolbox.BaseHttpStack;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {
    private static final int NETWORK_THREAD_POOL_SIZE = 4;

    private final BaseHttpStack stack;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Requests added and not yet delivered or dropped, for cancelAll. */
    private final Set<Request<?>> currentRequests = new HashSet<>();

    public RequestQueue(BaseHttpStack stack) {
        this.stack = stack;
        final AtomicInteger threadCount = new AtomicInteger();
        executor = Executors.newFixedThreadPool(NETWORK_THREAD_POOL_SIZE, runnable -> {
            Thread thread = new Thread(runnable, "Volley-Network-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public <T> Request<T> add(final Request<T> request) {
        synchronized (currentRequests) {
            currentRequests.add(request);
        }
        executor.execute(() -> perform(request));
        return request;
    }

    /** Cancels every queued or running request whose tag equals the given one. */
    public void cancelAll(Object tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        List<Request<?>> toCancel = new ArrayList<>();
        synchronized (currentRequests) {
            for (Request<?> request : currentRequests) {
                if (tag.equals(request.getTag())) {
                    toCancel.add(request);
                }
            }
        }
        for (Request<?> request : toCancel) {
            request.cancel();
        }
    }

    private void finish(Request<?> request) {
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }
    }

    /** On a network thread: attempts until success, or until the retry policy gives up. */
    private <T> void perform(Request<T> request) {
        long start = SystemClock.elapsedRealtime();
        Response<T> response;
        try {
            NetworkResponse networkResponse = null;
            while (networkResponse == null) {
                if (request.isCanceled()) {
                    VolleyLog.v("canceled before attempt: %s", request.getUrl());
                    finish(request);
                    return;
                }
                VolleyError error;
                try {
                    NetworkResponse answer = stack.executeRequest(request);
                    int status = answer.statusCode;
                    if ((status >= 200 && status <= 299) || status == 304) {
                        networkResponse = answer;
                        continue;
                    }
                    error = (status == 401 || status == 403) ? new AuthFailureError(answer) : new VolleyError(answer);
                } catch (SocketTimeoutException e) {
                    error = new TimeoutError();
                } catch (IOException e) {
                    error = new NetworkError(e);
                }
                // Throws the error to give up.
                request.getRetryPolicy().retry(error, request.getUrl());
                VolleyLog.v("retry %d: %s", request.getRetryPolicy().getCurrentRetryCount(), request.getUrl());
            }
            response = request.parseNetworkResponse(networkResponse);
            VolleyLog.v("%s -> %d in %d ms", request.getUrl(), networkResponse.statusCode, SystemClock.elapsedRealtime() - start);
        } catch (VolleyError e) {
            response = Response.error(e);
        } catch (RuntimeException e) {
            VolleyLog.e("Unhandled exception %s", e.toString());
            response = Response.error(new VolleyError(e));
        }
        deliver(request, response);
    }

    private <T> void deliver(final Request<T> request, final Response<T> response) {
        mainHandler.post(() -> {
            // Finished first, so that a listener may queue the same request again.
            finish(request);
            if (request.isCanceled()) {
                VolleyLog.v("canceled at delivery: %s", request.getUrl());
            } else if (response.isSuccess()) {
                request.deliverResponse(response.result, response.headers);
            } else {
                request.deliverError(response.error);
            }
        });
    }
}
