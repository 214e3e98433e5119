/*
 * Builds and runs an HTTP request through Volley that sends an optional text body and hands the
 * reply back as a String. The constructor fills the header map, turns the body into UTF-8 bytes
 * and compresses it when that saves space, since compression may add a Content-Encoding header to
 * the same map. parseNetworkResponse accepts 204 and 304 with a null body, rejects replies that
 * are not text, and decompresses and decodes the rest. Successful results reach responseListener
 * through deliverResponse, while every error is routed to the ErrorHandler that was given
 * errorListener.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringRequest extends Request<String> {
    private static final Logger Log = LoggerFactory.getLogger(StringRequest.class);

    private final ErrorHandler errorHandler;
    private final Response.Listener<TransportError> errorListener;
    private final Response.Listener<String> responseListener;
    private final Map<String, String> headers;
    private final byte[] requestBody;

    public StringRequest(Context context, final String url, Map<String, String> headers, final String requestBody, int method, String tag, final Response.Listener<String> responseListener, final Response.Listener<TransportError> errorListener) throws IOException {
        // No error listener goes to the base class because deliverError is overridden to route
        // failures to errorHandler instead.
        super(method, url, null);

        if (responseListener == null) {
            throw new IllegalArgumentException("Must specify a responseListener");
        }
        if (errorListener == null) {
            throw new IllegalArgumentException("Must specify a errorListener");
        }
        // Every later header change, including the Content-Encoding that encodeAndCompressBody may
        // add, goes into this map, so it must be assigned before the body is encoded.
        this.headers = HeaderUtils.addConnectionHeader(headers);

        HeaderUtils.addAcceptEncodingHeader(this.headers);
        HeaderUtils.addAcceptHeader(HeaderUtils.TEXT_CONTENT_TYPE, this.headers);

        this.requestBody = this.encodeAndCompressBody(requestBody, this.headers);
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        // Each call goes to the network, and replies are not served from Volley's cache.
        this.setShouldCache(false);
        this.setTag(tag);
        this.setRetryPolicy(new TransportRetryPolicy());
        this.errorHandler = new ErrorHandler();
        this.errorHandler.setParams(context, errorListener, null, this);

        // Internal builds log the full headers and body; other builds drop PII headers and never
        // log the body.
        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("TX: {} {} {} {}", GsonRequest.methodToStr(method), url, this.headers != null ? this.headers.toString() : "", requestBody == null ? "" : requestBody);
        } else {
            Log.debug("TX: {} {} {}", GsonRequest.methodToStr(method), url, this.headers != null ? HeaderUtils.toStringWithoutPiiHeaders(this.headers) : "");
        }
    }

    /**
     * Returns null for a null or empty body, so no body is sent. Otherwise the UTF-8 bytes are
     * compressed, and the compressed form is kept only if it is strictly shorter. Example: a
     * 10-byte body that compresses to 30 bytes is sent raw, with no Content-Encoding header.
     */
    private byte[] encodeAndCompressBody(String requestBody, Map<String, String> headers) throws IOException{

        if (Utilities.isNullOrEmpty(requestBody)) {
            return null;
        }
        byte[] toRet;
        try {
            toRet = requestBody.getBytes("utf-8");
        }
        catch (UnsupportedEncodingException e) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
            throw e;
        }

        byte[] compressed;
        try {
            compressed = Utilities.compress(toRet);
        }
        catch (IOException e) {
            throw e;
        }

        // If both forms are the same length, the raw bytes are kept and no encoding header is
        // added.
        if (compressed.length < toRet.length) {
            HeaderUtils.addContentEncodingHeader(headers);
            toRet = compressed;
        }

        return toRet;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response toRet;

        try {
            byte[] responseDataBytes;

            // 204 and 304 replies carry no body, so they succeed with a null string and no cache
            // entry.
            if (response.statusCode == 204 || response.statusCode == 304) {
                Log.debug("RX: {} {}", response.statusCode, response.headers != null ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                toRet = Response.success(null, null, response.headers);
                return toRet;
            }

            // Only a text Content-Type is decoded; anything else fails as a ParseError that wraps
            // a ContentTypeException.
            if (!HeaderUtils.isTextContentType(response.headers)) {
                Log.debug("RX: {} {}", response.statusCode, response.headers != null ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                toRet = Response.error(new ParseError(new ContentTypeException("Missing TEXT Content-Type header")));
                return toRet;
            }

            // The reply is decompressed only when its own headers say it is compressed, separately
            // from how the request body was sent.
            if (HeaderUtils.isCompressedContentEncoding(response.headers)) {
                responseDataBytes = Utilities.decompress(response.data);
            }
            else {
                responseDataBytes = response.data;
            }

            // Decodes with the charset from the reply headers; Volley's parser falls back to
            // ISO-8859-1 when none is given.
            String responseString = new String(responseDataBytes, HttpHeaderParser.parseCharset(response.headers));
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug("RX: {} {} {}", response.statusCode, response.headers != null ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "", responseString);
            } else {
                Log.debug("RX: {} {}", response.statusCode, response.headers != null ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
            }
            toRet = Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response), response.headers);

        } catch (UnsupportedEncodingException e) {
            // Encoding or decompression failures become ParseErrors, so they reach deliverError
            // rather than throwing.
            toRet = Response.error(new ParseError(e));
        } catch (IOException e) {
            toRet = Response.error(new ParseError(e));
        }
        return toRet;
    }


    @Override
    protected void deliverResponse(String response, Map<String, String> responseHeaders) {
        // Runs after parsing with the parsed string, which is null for 204 and 304, along with the
        // reply headers.
        this.responseListener.onResponse(response, responseHeaders);
    }

    @Override
    public void deliverError(VolleyError error) {
        this.errorHandler.deliverError(error);
    }

    /**
     * The body of the http request.
     *
     * @return request body
     */
    @Override
    public byte[] getBody() {
        // This is null when the body was empty, and compressed when that made it shorter.
        return this.requestBody;
    }

    @Override
    public String getBodyContentType() {
        // The declared type stays text even when no body is sent.
        return HeaderUtils.TEXT_CONTENT_TYPE;
    }

    /**
     * Headers for this request.
     *
     * @return headers
     */
    @Override
    public Map<String, String> getHeaders() {
        // Falls back to the base headers only when the header map is null.
        return this.headers == null ? super.getHeaders() : this.headers;
    }
}
