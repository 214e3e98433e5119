/*
 * Turns a failed Volley request into a TransportError for the error listener, reading the body as
 * an authentication error. A JSON body is parsed as an AuthenticationError and converted with
 * toTransportError. Any other body, or JSON that fails to parse, is wrapped as raw text (or
 * "Unknown Error") with the status code. Unlike the base handler, this one logs the body only in
 * internal builds and does not parse XML. setParams, inherited from the base handler, must run
 * first so that context and errorListener are set.
 */
package com.sollaren.customappbuilder.transport;

import com.sollaren.customappbuilder.models.AuthenticationError;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationErrorHandler extends ErrorHandler
{
	private static final Logger Log = LoggerFactory.getLogger(AuthenticationErrorHandler.class);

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
					// Decodes with the charset named in the response headers; an unknown charset
					// raises UnsupportedEncodingException, which the outer catch wraps as a
					// TransportError.
					parsed = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
					// Only internal builds put the body text in the log line; other builds log the
					// status and headers alone.
					if (BuildConfigUtils.isCabInternal())
					{
						Log.debug("RX: {} {} {}", error.networkResponse.statusCode, error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "", parsed);
					} else
					{
						Log.debug("RX: {} {}", error.networkResponse.statusCode, error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "");
					}
					if (!Utilities.isNullOrEmpty(parsed))
					{
						try
						{
							if (HeaderUtils.isJsonContentType(error.networkResponse.headers))
							{
								AuthenticationError authenticationError = BaseModel.fromJson(parsed, AuthenticationError.class);
								TransportError transportError = authenticationError.toTransportError(context, error);
								errorListener.onResponse(transportError, null);
								// Returning here keeps the fallback below from sending a second
								// error to the listener.
								return;
							}
						} catch (JsonParseException jpe)
						{
							// A malformed JSON body is only logged, and its raw text then goes to
							// the generic error below.
							Log.error("Error parsing error content", jpe);
						}
					}
				} else
				{
					Log.debug("RX: {} {}", error.networkResponse.statusCode, error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "");
				}

				//If all else did not deliver then form a TransportError from the VolleyError
				if (Utilities.isNullOrEmpty(parsed)) parsed = "Unknown Error";

				TransportError transportError = new TransportError(context, error.networkResponse.statusCode, "", parsed);
				errorListener.onResponse(transportError, null);
			} else { throw error; }
		} catch (VolleyError | UnsupportedEncodingException e)
		{
			// With no network response, the original VolleyError is rethrown above and caught
			// here, so the TransportError is built from the exception itself.
			TransportError transportError = new TransportError(context, e);
			errorListener.onResponse(transportError, null);
		}
	}
}
