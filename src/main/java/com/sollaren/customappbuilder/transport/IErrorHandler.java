/*
 * Error delivery contract: setParams hands over the context, error listener, Gson and request
 * before deliverError handles a VolleyError.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

public interface IErrorHandler {
    void setParams(Context context, Response.Listener<TransportError> errorListener, Gson gson,
            Request<?> request);

    void deliverError(final VolleyError error);
}
