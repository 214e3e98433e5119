/*
 * Stand-in for Volley's BaseHttpStack (com.android.volley.toolbox) (README, "Stand-ins").
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;

import java.io.IOException;

/** Sends a request once. */
public abstract class BaseHttpStack {
    /**
     * Returns the status, headers and body of the answer, whatever the status; throws
     * IOException when there is no answer (SocketTimeoutException on a timeout).
     */
    public abstract NetworkResponse executeRequest(Request<?> request) throws IOException;
}
