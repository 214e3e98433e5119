/*
 * A Volley request that sends an optional raw byte body and yields one of three results: nothing,
 * the raw response bytes, or a decoded Bitmap. The constructor fixes the headers, caching, tag and
 * retry policy. It also routes failures through an ErrorHandler, which turns Volley errors into
 * TransportError callbacks. Successful results go to responseListener along with the response
 * headers. parseNetworkResponse wraps doParse so that running out of memory while decoding a large
 * image becomes a parse error.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryRequest<T> extends Request<T>
{
	private static final Logger Log = LoggerFactory.getLogger(BinaryRequest.class);

	private final Map<String, String> headers;
	private final String contentTypeHeader;
	private final byte[] requestBody;

	private final Class<T> responseClass;

	private final Response.Listener<T> responseListener;
	private final Response.Listener<TransportError> errorListener;

	private final ErrorHandler errorHandler;

	/**
	 * Construct a new BinaryRequest with an optional binary body.
	 * <p>
	 * When a body is given, the response carries no data; otherwise the raw bytes are returned,
	 * or a decoded {@link Bitmap} when the response class is Bitmap.
	 *
	 * @param url              http(s) URL used for http(s) connection.
	 * @param headers          header HashMap with extra HTTP headers.
	 * @param body             raw bytes sent as the request body.
	 * @param method           HTTP Method for connection.
	 * @param responseListener {@link Response.Listener} callback for response.
	 * @param errorListener    {@link Response.Listener} callback for error.
	 */
	public BinaryRequest(final Context context,
	                     String url,
	                     final Map<String, String> headers,
	                     final String contentTypeHeader,
	                     byte[] body,
	                     int method,
	                     boolean isBackground,
	                     final String tag,
	                     final Class<T> responseClass,
	                     Response.Listener<T> responseListener,
	                     Response.Listener<TransportError> errorListener)
	{
		// No Volley error listener is passed, because deliverError is overridden to hand errors to
		// errorHandler.
		super(method, url, null);
		// Both listeners are dereferenced on delivery, so a missing one is rejected here rather
		// than when a response arrives.
		if (responseListener == null) throw new IllegalArgumentException("Must specify a responseListener");
		if (errorListener == null) throw new IllegalArgumentException("Must specify a errorListener");

		this.responseClass = responseClass;

		// The stored map is whatever addConnectionHeader returns, and the Accept header is then
		// added to that same map, so getHeaders sends both.
		this.headers = HeaderUtils.addConnectionHeader(headers);
		this.contentTypeHeader = contentTypeHeader;
		HeaderUtils.addAcceptHeader("application/octet-stream", this.headers);

		requestBody = body;
		this.responseListener = responseListener;
		this.errorListener = errorListener;

		setShouldCache(false);
		setTag(tag);
		// Responses are never cached, and the retry policy depends on whether this is a background
		// request.
		setRetryPolicy(new TransportRetryPolicy(isBackground));

		errorHandler = new ErrorHandler();
		// A null Gson makes setParams create a default one; passing this request lets the parsed
		// error bodies refer back to it.
		errorHandler.setParams(context, errorListener, null, this);

		Log.debug("TX: {} {} {}", GsonRequest.methodToStr(method), url, this.headers != null ? this.headers.toString() : "");
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response)
	{
		try
		{
			Log.debug("RX: {} {}", response.statusCode, response.headers != null ? response.headers.toString() : "");
			return doParse(response);
		} catch (OutOfMemoryError e)
		{
			// Reports the body size and URL, then turns the out-of-memory failure into a
			// ParseError instead of letting it propagate.
			VolleyLog.e("Caught OOM for %d byte image, url=%s",
					response.data.length, getUrl());
			return Response.error(new ParseError(e));
		}
	}

	private Response<T> doParse(NetworkResponse response)
	{
		// A request that has a body is treated as an upload whose response payload is ignored, so
		// success carries null.
		if (requestBody != null)
		{
			return Response.success(null, HttpHeaderParser.parseCacheHeaders(response), null);
		} else
		{
			byte[] data = response.data;
			// For any responseClass other than Bitmap, the raw byte array is returned cast to T.
			if (responseClass == Bitmap.class)
			{
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// decodeByteArray returns null for bytes it cannot decode, which becomes a
				// ParseError rather than a null success.
				if (bitmap == null) return Response.error(new ParseError(response));
				return Response.success((T) bitmap, HttpHeaderParser.parseCacheHeaders(response), null);
			} else return Response.success((T) data, HttpHeaderParser.parseCacheHeaders(response), null);
		}
	}

	@Override
	public void deliverError(VolleyError error)
	{
		errorHandler.deliverError(error);
	}

	@Override
	protected void deliverResponse(final T response, final Map<String, String> responseHeaders)
	{
		responseListener.onResponse(response, responseHeaders);
	}

	@Override
	public byte[] getBody()
	{
		return requestBody;
	}

	@Override
	public String getBodyContentType()
	{
		// Falls back to application/octet-stream when no content type was given.
		return contentTypeHeader == null ? "application/octet-stream" : contentTypeHeader;
	}

	@Override
	public Map<String, String> getHeaders()
	{
		// The super implementation is used only if addConnectionHeader produced no map.
		return headers == null ? super.getHeaders() : headers;
	}
}
