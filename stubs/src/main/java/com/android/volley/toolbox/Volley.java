/*
 * Stand-in for Volley's Volley (com.android.volley.toolbox) (README, "Stand-ins").
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {
    /** A running queue over the given stack (a plain HurlStack when null). */
    public static RequestQueue newRequestQueue(Context context, BaseHttpStack stack) {
        return new RequestQueue(stack != null ? stack : new HurlStack());
    }
}
