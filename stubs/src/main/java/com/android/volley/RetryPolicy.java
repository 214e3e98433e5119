/*
 * Stand-in for Volley's RetryPolicy (com.android.volley), in the changed form this app is written
 * against: retry() also gets the request URL (README, "Stand-ins").
 */
package com.android.volley;

public interface RetryPolicy {
    /** The connect and read timeout of the next attempt, in ms. */
    int getCurrentTimeout();

    int getCurrentRetryCount();

    /** Returns to try again; throws (usually the given error) to give up and deliver it. */
    void retry(VolleyError error, String url) throws VolleyError;
}
