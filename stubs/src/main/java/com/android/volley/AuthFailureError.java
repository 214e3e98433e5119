/*
 * Stand-in for Volley's AuthFailureError (com.android.volley) (README, "Stand-ins").
 */
package com.android.volley;

/** The server answered 401 or 403. */
public class AuthFailureError extends VolleyError {
    public AuthFailureError() {
    }

    public AuthFailureError(NetworkResponse response) {
        super(response);
    }
}
