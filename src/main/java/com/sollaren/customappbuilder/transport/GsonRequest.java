/*
 * Sends one HTTP request through Volley and turns a JSON reply into an instance of the given
 * response class, using a Gson set up for the app's model types. The constructor does all the
 * setup before anything is sent: it fills in the standard headers, encodes and maybe compresses
 * the body, sets a retry policy, and binds the error handler to this request, its Gson and its
 * error listener. Volley then calls getHeaders, getBody and getBodyContentType to send the
 * request, parseNetworkResponse to decode the reply, and deliverResponse or deliverError to pass
 * the outcome on. What gets logged for URLs, headers and bodies depends on
 * BuildConfigUtils.isCabInternal() and on the two log flags.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomListDataValue;
import com.sollaren.customappbuilder.models.CustomListDataValueTypeAdapter;
import com.sollaren.customappbuilder.models.CustomListFilterDefTypeAdapter;
import com.sollaren.customappbuilder.models.CustomListFilterDefinition;
import com.sollaren.customappbuilder.models.CustomLocalTime;
import com.sollaren.customappbuilder.models.FormFieldDataTypeAdapterFactory;
import com.sollaren.customappbuilder.models.ISODateTimeTypeAdapter;
import com.sollaren.customappbuilder.models.ISOLocalTimeTypeAdapter;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the type Gson builds from the reply; responseClass must be its Class, because the body is
 * deserialized by class at run time.
 */
public class GsonRequest<T> extends Request<T>
{
    private static final Logger Log = LoggerFactory.getLogger(GsonRequest.class);
    /**
     * Upper bound on the characters of response text written to the debug log; longer replies are
     * cut to their first 2048 characters.
     */
    private static final int MAX_LOG_RESPONSE_LENGTH = 2048;

    private final Gson gson;
    private final Class<T> responseClass;
    private final Response.Listener<T> responseListener;
    private final Response.Listener<TransportError> errorListener;
    private final Map<String, String> headers;
    /**
     * Bytes encoded, and possibly compressed, once at construction; null when the body string was
     * null or empty.
     */
    private final byte[] requestBody;
    private IErrorHandler      errorHandler;
    private String contentType;
    /**
     * Controls logging of the outgoing body and also of the incoming response text.
     */
    private boolean logRequestBody;
    private boolean logRequestUrl;

    /**
     * Same as the full constructor with skipCompression false, so a body is compressed whenever
     * that makes it smaller.
     */
    public GsonRequest(Context context, String url, Map<String, String> headers, String requestBody, int method, String contentType, String tag, boolean logRequestBody, boolean logRequestUrl, Class<T> responseClass, IErrorHandler errorHandler, Response.Listener<T> responseListener, Response.Listener<TransportError> errorListener) throws IOException
    {
        this(context, url, headers, requestBody, method, contentType, tag, logRequestBody, logRequestUrl, false, responseClass, errorHandler, responseListener, errorListener);
    }

    public GsonRequest(Context context, String url, Map<String, String> headers, String requestBody, int method, String contentType, String tag, boolean logRequestBody, boolean logRequestUrl, boolean skipCompression, Class<T> responseClass, IErrorHandler errorHandler, Response.Listener<T> responseListener, Response.Listener<TransportError> errorListener) throws IOException
    {
        // The third superclass argument is left null; errors go through deliverError and
        // errorHandler instead.
        super(method, url, null);

        if (responseListener == null)
        {
            throw new IllegalArgumentException("Must specify a responseListener");
        }

        if (errorListener == null)
        {
            throw new IllegalArgumentException("Must specify a errorListener");
        }

        // Each request builds its own Gson; the exclusion strategy and the adapters registered
        // below decide how those model types are read and written.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setExclusionStrategies(new TransportError());

        gsonBuilder.registerTypeAdapter(CustomDateTime.class, new ISODateTimeTypeAdapter());
        gsonBuilder.registerTypeAdapter(CustomLocalTime.class, new ISOLocalTimeTypeAdapter());
        gsonBuilder.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(false));

        gsonBuilder.registerTypeAdapter(CustomListDataValue.class, new CustomListDataValueTypeAdapter());
        gsonBuilder.registerTypeAdapter(CustomListFilterDefinition.class, new CustomListFilterDefTypeAdapter());

        this.gson = gsonBuilder.create();
        this.responseClass = responseClass;
        // addConnectionHeader returns the caller's map when one is given, so this and every later
        // header addition, including Content-Encoding, changes that map; the map must therefore
        // accept put. When null is passed a new HashMap is made, so this.headers is non-null from
        // here on.
        this.headers = HeaderUtils.addConnectionHeader(headers);
        HeaderUtils.addAcceptEncodingHeader(this.headers);
        HeaderUtils.addAcceptHeader(HeaderUtils.JSON_CONTENT_TYPE, this.headers);
        // Must run after the header helpers, because encodeAndCompressBody may add
        // Content-Encoding to this.headers when it keeps the compressed bytes.
        this.requestBody = encodeAndCompressBody(requestBody, this.headers, skipCompression);
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        this.setShouldCache(false);
        this.setTag(tag);

        // Registers the error message strings given to the retry policy as retryable, the empty
        // string among them.
        TransportRetryPolicy policy = new TransportRetryPolicy();
        policy.addRetryableErrorMessage("server_error");
        policy.addRetryableErrorMessage("temporarily_unavailable");
        policy.addRetryableErrorMessage("");

        setRetryPolicy(policy);

        // A null handler falls back to ErrorHandler; either way it is bound to this request before
        // any error can be delivered.
        this.errorHandler = (errorHandler == null) ? new ErrorHandler() : errorHandler;
        this.errorHandler.setParams(context, this.errorListener, this.gson, this);

        // A null or empty contentType falls back to JSON_CONTENT_TYPE, which getBodyContentType
        // later reports.
        this.contentType = Utilities.isNullOrEmpty(contentType) ? HeaderUtils.JSON_CONTENT_TYPE : contentType;
        this.logRequestBody = logRequestBody;
        this.logRequestUrl = logRequestUrl;

        // Internal builds log the full headers and, when logRequestBody is set, the uncompressed
        // body string; other builds show the URL only if logRequestUrl is set and leave out the
        // headers that toStringWithoutPiiHeaders filters.
        if (BuildConfigUtils.isCabInternal())
        {
            Log.debug("TX: {} {} {} {}", methodToStr(method), url, (this.headers != null) ? this.headers.toString() : "", ((requestBody != null) && logRequestBody) ? requestBody : "");
        }
        else
        {
            Log.debug("TX: {} {} {}", methodToStr(method), logRequestUrl ? url : "URL HIDDEN", (this.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(this.headers) : "");
        }
    }

    /**
     * Maps a method code to a name for log lines only; any code outside 0 to 4 yields UNKNOWN
     * instead of throwing.
     */
    public static String methodToStr(int method)
    {
        // Request method codes as passed to the constructor
        switch (method)
        {
            case 0:
                return "GET";
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 3:
                return "DELETE";
            case 4:
                return "PATCH";
            default:
                return "UNKNOWN";
        }
    }
    /**
     * Returns null for a null or empty body, so getBody sends nothing. Otherwise the body is
     * encoded with PROTOCOL_CHARSET. Unless skipCompression is set, the encoded bytes are replaced
     * by the Utilities.compress output only when that output is strictly shorter. For example, a
     * 40-byte body that compresses to 60 bytes is sent as the original 40 bytes with no
     * Content-Encoding header.
     */
    private byte[] encodeAndCompressBody(String body, Map<String, String> headers, boolean skipCompression) throws IOException
    {
        byte[] bytes = null;
        if (!Utilities.isNullOrEmpty(body))
        {
            try
            {
                bytes = body.getBytes(HeaderUtils.PROTOCOL_CHARSET);
            }
            catch (UnsupportedEncodingException uee)
            {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, HeaderUtils.PROTOCOL_CHARSET);
                // Rethrown after logging, so the constructor fails instead of sending a request
                // without its body.
                throw uee;
            }

            if (!skipCompression)
            {
                byte[] compressedBytes = Utilities.compress(bytes);
                if (compressedBytes.length < bytes.length)
                {
                    bytes = compressedBytes;
                    // The header is added only together with the compressed bytes, so the server
                    // is told about compression exactly when it was applied.
                    HeaderUtils.addContentEncodingHeader(headers);
                }
            }
        }
        return bytes;
    }

    @Override
    public void deliverError(VolleyError error)
    {
        // Delegates entirely to errorHandler, which setParams gave the error listener, the Gson
        // and this request.
        errorHandler.deliverError(error);
    }

    @Override
    protected void deliverResponse(T response, Map<String, String> headers)
    {
        // Passes the response headers along with the parsed object; on 204, 304 or an empty body
        // the object is null.
        responseListener.onResponse(response, headers);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
        // Every failure in here is returned as a ParseError rather than thrown.
        try
        {
            // 204 No Content, 304 Not Modified
            if ((response.statusCode == 204) || (response.statusCode == 304))
            {
                // No body is read for these status codes; success carries a null result and no
                // cache entry.
                Log.debug("RX: {} {}", response.statusCode, ((response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : ""));
                return Response.success(null, null, response.headers);
            }
            else if ((response.data != null) && (response.data.length > 0) && !HeaderUtils.isJsonContentType(response.headers))
            {
                // A non-empty body is rejected unless its Content-Type normalizes to
                // JSON_CONTENT_TYPE. Plain application/json with no charset fails here, while
                // application/json; charset=UTF-8 passes. An empty body skips this check and falls
                // through to the parse branch.
                Log.debug("RX: {} {}", response.statusCode, ((response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : ""));
                return Response.error(new ParseError(new ContentTypeException("Missing JSON Content-Type header")));
            }
            else
            {
                // Decompresses only when Content-Encoding equals COMPRESSION. The charset comes
                // from the response Content-Type via HttpHeaderParser. An unknown charset name
                // raises UnsupportedEncodingException, an IOException, which the outer catch turns
                // into a ParseError.
                byte[] data = HeaderUtils.isCompressedContentEncoding(response.headers) ? Utilities.decompress(response.data) : response.data;
                String gsonString = new String(data, HttpHeaderParser.parseCharset(response.headers));

                try
                {
                    // Logging has its own OutOfMemoryError catch, so failing to build a large log
                    // string does not stop the body from being parsed. With logRequestBody set, a
                    // 5000-character reply logs only its first 2048 characters.
                    if (BuildConfigUtils.isCabInternal())
                    {
                        Log.debug("RX: {} {} {}", response.statusCode, ((response.headers != null) ? response.headers.toString() : ""), (logRequestBody ? ((gsonString.length() < MAX_LOG_RESPONSE_LENGTH) ? gsonString : gsonString.substring(0, MAX_LOG_RESPONSE_LENGTH)) : ""));
                    }
                    else
                    {
                        Log.debug("RX: {} {}", response.statusCode, ((response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : ""));
                    }
                }
                catch (OutOfMemoryError e)
                {
                    Log.debug("RX: {} {} OOM!", response.statusCode, ((response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : ""));
                }
                // An empty decoded string gives a null result without calling Gson; malformed JSON
                // throws JsonSyntaxException and ends in the catch below.
                return Response.success(TextUtils.isEmpty(gsonString) ? null : gson.fromJson(gsonString, responseClass), HttpHeaderParser.parseCacheHeaders(response), response.headers);
            }
        }
        catch (JsonSyntaxException | IOException | OutOfMemoryError e)
        {
            // Running out of memory while decompressing or parsing is caught here as well and
            // reported as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public byte[] getBody()
    {
        // Encoded and possibly compressed at construction, so each call returns the same array.
        return requestBody;
    }

    @Override
    public String getBodyContentType()
    {
        return contentType;
    }

    @Override
    public Map<String, String> getHeaders()
    {
        return (headers == null) ? super.getHeaders() : headers;
    }
}
