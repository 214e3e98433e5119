/*
 * Stand-in for Volley's Request (com.android.volley), in the changed form this app is written
 * against: deliverResponse(T, headers), reset(), and method code 4 for PATCH. Volley is not used
 * from the registry because its API differs (README, "Stand-ins").
 */
package com.android.volley;

import java.util.Collections;
import java.util.Map;

/**
 * One HTTP call: what to send (method, URL, headers, body) and how to parse and deliver what comes
 * back. A RequestQueue runs it on a network thread and delivers on the main thread.
 */
public abstract class Request<T> {

    /**
     * The method codes. 4 is PATCH here (HEAD in stock Volley). HttpURLConnection refuses PATCH,
     * so HurlStack sends it as a POST with the header X-HTTP-Method-Override: PATCH.
     */
    public interface Method {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
        int PATCH = 4;
    }

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;
    private RetryPolicy retryPolicy = new DefaultRetryPolicy();
    private boolean shouldCache = true;
    private Object tag;
    private volatile boolean canceled;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /**
     * Kept for the API; this stand-in has no response cache, so every request goes to the network.
     */
    public Request<?> setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
        return this;
    }

    public boolean shouldCache() {
        return shouldCache;
    }

    /** The connect and read timeout of the next attempt, from the retry policy. */
    public int getTimeoutMs() {
        return retryPolicy.getCurrentTimeout();
    }

    /** Extra headers to send. Subclasses that add headers return their own (changeable) map. */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    /** The body to send with POST, PUT and PATCH; null sends none. */
    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** Nothing is delivered for a canceled request. */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Makes a request that already ran ready to be queued again (after a token refresh, with new
     * headers): not canceled, and a DefaultRetryPolicy starts over with its first timeout and no
     * retries used. Declared with AuthFailureError, as header work is in stock Volley.
     */
    public void reset() throws AuthFailureError {
        canceled = false;
        if (retryPolicy instanceof DefaultRetryPolicy) {
            ((DefaultRetryPolicy) retryPolicy).restart();
        }
    }

    /** Runs on a network thread. */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Runs on the main thread with the parsed result and the response headers. */
    protected abstract void deliverResponse(T response, Map<String, String> headers);

    /** Runs on the main thread. */
    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    @Override
    public String toString() {
        return (canceled ? "[X] " : "[ ] ") + url + " " + tag;
    }
}
