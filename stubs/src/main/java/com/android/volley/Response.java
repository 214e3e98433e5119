/*
 * Stand-in for Volley's Response (com.android.volley), in the changed form this app is written
 * against: the response headers travel with the result (README, "Stand-ins").
 */
package com.android.volley;

import java.util.Map;

/** The outcome of parsing a network response: a result with its headers, or an error. */
public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response, Map<String, String> headers);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public final T result;
    public final Cache.Entry cacheEntry;
    public final Map<String, String> headers;
    public final VolleyError error;

    private Response(T result, Cache.Entry cacheEntry, Map<String, String> headers, VolleyError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.headers = headers;
        this.error = error;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry, Map<String, String> headers) {
        return new Response<>(result, cacheEntry, headers, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<>(null, null, null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
