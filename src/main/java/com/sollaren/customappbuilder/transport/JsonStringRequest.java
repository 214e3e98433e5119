/*
 * Volley request that sends a JSON body, compressed only when that makes it smaller, and hands the
 * response body to its listener as an unparsed string. The constructor builds the header map,
 * encodes the body and wires an ErrorHandler. Volley then reads getHeaders and getBody when
 * sending, calls parseNetworkResponse with the reply, and finishes with deliverResponse or
 * deliverError. Errors go through errorHandler rather than through the base class.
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

/**
 * A JSON request that <b>doesn't</b> attempt to parse the response.
 */
public class JsonStringRequest extends Request<String> {
    private static final Logger Log = LoggerFactory.getLogger(JsonStringRequest.class);

    private final Map<String, String> headers;
    /**
     * Handles every error given to deliverError; the constructor hands it errorListener and this
     * request.
     */
    private final ErrorHandler errorHandler;
    private final Response.Listener<String> responseListener;
    private final Response.Listener<TransportError> errorListener;
    /**
     * Null when the JSON body was null or empty, which makes getBody return null.
     */
    private final byte[] requestBody;

    public JsonStringRequest(Context context, String url,
            Map<String, String> requestHeaders,
            String jsonBody,
            int method, String tag,
            Response.Listener<String> responseListener,
            Response.Listener<TransportError> errorListener) throws IOException {
        // The base class gets no error listener because deliverError is overridden to send errors
        // to errorHandler instead.
        super(method, url, null);

        // Both listeners are checked up front, so deliverResponse can call responseListener
        // without a null check.
        if (responseListener == null) {
            throw new IllegalArgumentException("Must specify a responseListener");
        }

        if (errorListener == null) {
            throw new IllegalArgumentException("Must specify a errorListener");
        }

        // headers must exist before the next calls and before encodeAndCompressBody, which may add
        // a Content-Encoding entry to it.
        headers = HeaderUtils.addConnectionHeader(requestHeaders);

        HeaderUtils.addAcceptEncodingHeader(headers);
        HeaderUtils.addAcceptHeader(HeaderUtils.JSON_CONTENT_TYPE, headers);

        requestBody = encodeAndCompressBody(jsonBody, headers);

        this.responseListener = responseListener;
        this.errorListener = errorListener;

        // Responses are kept out of Volley's cache, although parseNetworkResponse still builds
        // cache headers for its result.
        setShouldCache(false);
        setTag(tag);
        setRetryPolicy(new TransportRetryPolicy());

        errorHandler = new ErrorHandler();
        errorHandler.setParams(context, errorListener, null, this);

        // Internal builds log the full headers and JSON body; other builds log headers with PII
        // headers removed and no body.
        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("TX: {} {} {} {}", GsonRequest.methodToStr(method), url,
                    headers != null ? headers.toString() : "",
                    jsonBody == null ? "" : jsonBody);
        } else {
            Log.debug("TX: {} {} {}", GsonRequest.methodToStr(method), url,
                    headers != null ? HeaderUtils.toStringWithoutPiiHeaders(requestHeaders) : "");

        }
    }

    /**
     * attempts to encode and compress the specified body if not null or empty
     *
     * @param body    the body to be encoded
     * @param headers the headers to add the encoding into
     * @return the encoded body
     * @throws IOException
     */
    private byte[] encodeAndCompressBody(final String body,
            final Map<String, String> headers) throws IOException {

        // A null or empty body returns null, so no body bytes and no Content-Encoding header are
        // sent.
        if (Utilities.isNullOrEmpty(body)) {
            return null;
        }

        byte[] bytes;

        try {
            bytes = body.getBytes("utf-8");
        } catch (UnsupportedEncodingException u) {
            VolleyLog.wtf(
                    "Unsupported Encoding while trying to get the bytes of %s using %s",
                    body, "utf-8");
            // Rethrown after logging, so the failure propagates out of the constructor.
            throw u;
        }

        final byte[] compressedBytes = Utilities.compress(bytes);

        // Compressed bytes are used only when strictly smaller: a 10-byte body that compresses to
        // 30 bytes is sent as the original 10 bytes with no Content-Encoding header.
        if (compressedBytes.length < bytes.length) {
            HeaderUtils.addContentEncodingHeader(headers);
            return compressedBytes;
        } else {
            return bytes;
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        byte[] responseBytes;
        String json;

        try {

            int statusCode = response.statusCode;

            // 204 No Content / 304 Not Modified: body may be null or empty
            if (statusCode == 204
                    || statusCode == 304) {
                Log.debug("RX: {} {}", statusCode, response.headers != null
                        ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");

                return Response.success(null, null, response.headers);
            }

            // Any other status without a JSON content type becomes a ParseError, even when a body
            // is present.
            if (!HeaderUtils.isJsonContentType(response.headers)) {
                Log.debug("RX: {} {}", response.statusCode, response.headers != null
                        ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");

                return Response.error(
                        new ParseError(new ContentTypeException("Missing JSON Content-Type header")));
            }

            // check for compression
            if (HeaderUtils.isCompressedContentEncoding(response.headers)) {
                byte[] decompressed = Utilities.decompress(response.data);
                responseBytes = decompressed;
            } else {
                responseBytes = response.data;
            }

            // HttpHeaderParser.parseCharset reads the charset from Content-Type and falls back to
            // ISO-8859-1 when none is given.
            json = new String(responseBytes,
                    HttpHeaderParser.parseCharset(response.headers));

            if (BuildConfigUtils.isCabInternal()) {
                Log.debug("RX: {} {} {}", response.statusCode,
                        response.headers != null ? response.headers.toString() : "",
                        json);
            } else {
                Log.debug("RX: {} {}", response.statusCode,
                        response.headers != null
                                ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }

        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response), response.headers);
    }

    @Override
    protected void deliverResponse(String response,
            Map<String, String> responseHeaders) {
        // Passes the response headers along with the body; for 204 and 304 the body is null.
        responseListener.onResponse(response, responseHeaders);
    }

    @Override
    public void deliverError(VolleyError error) {
        errorHandler.deliverError(error);
    }

    @Override
    public byte[] getBody() {
        return requestBody;
    }

    @Override
    public String getBodyContentType() {
        return HeaderUtils.JSON_CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Falls back to the base class headers only when no header map was built.
        return headers == null ? super.getHeaders() : headers;
    }
}
