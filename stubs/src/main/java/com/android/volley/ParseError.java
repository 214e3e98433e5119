/*
 * Stand-in for Volley's ParseError (com.android.volley) (README, "Stand-ins").
 */
package com.android.volley;

/** The answer arrived but could not be turned into the request's result type. */
public class ParseError extends VolleyError {
    public ParseError(NetworkResponse response) {
        super(response);
    }

    public ParseError(Throwable cause) {
        super(cause);
    }
}
