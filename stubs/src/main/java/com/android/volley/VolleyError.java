/*
 * Stand-in for Volley's VolleyError (com.android.volley) (README, "Stand-ins").
 */
package com.android.volley;

/** A failed request. For an HTTP error status, networkResponse holds the status, body and headers. */
public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(String message) {
        super(message);
        networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
