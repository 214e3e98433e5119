/*
 * Stand-in for Volley's Cache (com.android.volley): only the entry type that
 * HttpHeaderParser.parseCacheHeaders fills; this stand-in stores no responses (README,
 * "Stand-ins").
 */
package com.android.volley;

import java.util.Map;

public interface Cache {

    /** What the response headers say about caching a response. */
    class Entry {
        public byte[] data;
        public String etag;
        public long serverDate;
        public long lastModified;
        /** Time (ms since the epoch) after which the entry is expired. */
        public long ttl;
        /** Time (ms since the epoch) after which the entry should be refreshed. */
        public long softTtl;
        public Map<String, String> responseHeaders;
    }
}
