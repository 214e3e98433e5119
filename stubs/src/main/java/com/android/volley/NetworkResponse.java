/*
 * Stand-in for Volley's NetworkResponse (com.android.volley) (README, "Stand-ins").
 */
package com.android.volley;

import java.util.Map;

/** The raw answer of one HTTP attempt. */
public class NetworkResponse {
    public final int statusCode;
    /** The body; empty, not null, when there is none. */
    public final byte[] data;
    /** Header names are matched without regard to case when the map comes from HurlStack. */
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
