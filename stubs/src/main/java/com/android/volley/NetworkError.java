/*
 * Stand-in for Volley's NetworkError (com.android.volley) (README, "Stand-ins").
 */
package com.android.volley;

/** No HTTP answer: the connection could not be made or broke off. */
public class NetworkError extends VolleyError {
    public NetworkError(Throwable cause) {
        super(cause);
    }
}
