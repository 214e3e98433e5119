/*
 * Default error handler that converts a failed Volley request into a TransportError and passes it
 * to the error listener. setParams must be called first to supply the context, listener, optional
 * Gson and originating request. deliverError decodes the body with the charset from the headers
 * and, going by content type, tries to read a structured JSON or XML error. Otherwise it falls
 * back to a generic error holding the status code and body text, or one built from the VolleyError
 * when there was no response. Each path calls the listener once.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorHandler implements IErrorHandler
{
	private static final Logger Log = LoggerFactory.getLogger(ErrorHandler.class);

	protected Request<?> request = null;
	protected Context context;

	protected Gson gson;
	protected Response.Listener<TransportError> errorListener;

	@Override
	public void deliverError(VolleyError error)
	{
		try
		{
			if (error.networkResponse != null)
			{
				String parsed = null;

				if (error.networkResponse.data != null)
				{
					// An unknown charset throws UnsupportedEncodingException, which is caught at
					// the bottom and wrapped like a failure with no response.
					parsed = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
					Log.debug("RX: {} {} {}", error.networkResponse.statusCode, error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "", parsed);

					if (!TextUtils.isEmpty(parsed))
					{
						try
						{
							// JSON is checked before XML; a body with neither content type skips
							// both and gets the text fallback.
							if (HeaderUtils.isJsonContentType(error.networkResponse.headers))
							{
								TransportError transportError = TransportError.fromJson(parsed);
								transportError.setContext(context);
								transportError.setResponseCode(error.networkResponse.statusCode);
								// The parsed error only knows the body, so the context, status
								// code and request are attached here.
								transportError.setRequest(request);
								errorListener.onResponse(transportError, null);
								return;
							} else if (HeaderUtils.isXmlContentType(error.networkResponse.headers))
							{
								TransportError transportError = TransportError.fromXml(parsed);
								transportError.setContext(context);
								transportError.setResponseCode(error.networkResponse.statusCode);
								transportError.setRequest(request);
								errorListener.onResponse(transportError, null);
								return;
							}
						} catch (JsonParseException | IllegalArgumentException | XmlPullParserException | IOException jpe)
						{
							// A parse failure in either format is only logged, and the raw body
							// then goes to the text fallback.
							Log.error("Error parsing error content", jpe);
						}
					}
				} else
				{
					Log.debug("RX: {} {}", error.networkResponse.statusCode, error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "");
				}

				//If all else did not deliver then form a TransportError from the VolleyError
				if (TextUtils.isEmpty(parsed)) parsed = "Unknown Error";

				TransportError transportError = new TransportError(context, error.networkResponse.statusCode, "", parsed);
				errorListener.onResponse(transportError, null);
			} else { throw error; }
		} catch (VolleyError | UnsupportedEncodingException e)
		{
			// Reached when the network response was null and the VolleyError was rethrown, or when
			// the charset was unsupported.
			TransportError transportError = new TransportError(context, e);
			errorListener.onResponse(transportError, null);
		}
	}

	@Override
	public void setParams(Context context,
	                      Response.Listener<TransportError> errorListener,
	                      Gson gson,
	                      Request<?> request)
	{
		this.context = context;
		this.errorListener = errorListener;
		// A null gson is replaced with a default instance, so the field is never null after
		// setParams.
		this.gson = (gson == null) ? new GsonBuilder().create() : gson;
		this.request = request;
	}
}
