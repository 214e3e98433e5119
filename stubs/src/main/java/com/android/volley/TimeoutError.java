/*
 * Stand-in for Volley's TimeoutError (com.android.volley) (README, "Stand-ins").
 */
package com.android.volley;

/** The connection or the answer took longer than the retry policy's current timeout. */
public class TimeoutError extends VolleyError {
    public TimeoutError() {
    }
}
