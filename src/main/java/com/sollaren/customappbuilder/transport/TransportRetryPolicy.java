/*
 * Volley retry policy for API calls, with a 30 second timeout, up to three retries and a choice of
 * which failures to retry. Network errors, timeouts, IOExceptions and 5xx responses are retried
 * while attempts remain. A 400 is retried when the policy was built with retry400 and the body is
 * not the account-not-active code, or when its body matches a message added through
 * addRetryableErrorMessage. Each retry is counted in analytics, split into network and web API
 * retries, with 504s also reported by endpoint path.
 */
package com.sollaren.customappbuilder.transport;

import android.net.Uri;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransportRetryPolicy extends DefaultRetryPolicy {

    private static final int TIMEOUT_MS = 30 * 1000;
    private static final int MAX_RETRIES = 3;
    private static final float BACKOFF_MULT = 1;

    private boolean retry400;
    private List<String> retryableErrorMessages = null;

    public TransportRetryPolicy() {
        this(false);
    }

    public TransportRetryPolicy(boolean retry400) {
        super(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
        this.retry400 = retry400;
    }

    /**
     * Entries are matched by substring against a 400 response body; an empty entry matches only an
     * empty body.
     */
    public void addRetryableErrorMessage(String errorMessage) {
        if (retryableErrorMessages == null) {
            retryableErrorMessages = new ArrayList<>();
        }

        retryableErrorMessages.add(errorMessage);
    }

    /**
     * Runs whether or not retry400 is set. A status of 400 means networkResponse is non-null,
     * since retry takes the code from it; a charset failure counts as not retryable.
     */
    private boolean hasRetryableErrorMessage(int networkStatusCode, VolleyError error) {
        boolean retryableError = false;

        if (networkStatusCode == 400) {
            if (retryableErrorMessages != null && error.networkResponse.data != null) {
                try {
                    String errorString = new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    for (String s : retryableErrorMessages) {
                        if (s.length() == 0) {
                            if (errorString.length() == 0) {
                                retryableError = true;
                                break;
                            }
                        } else if (errorString.contains(s)) {
                            retryableError = true;
                            break;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    // Ignore
                }
            }
        }

        return retryableError;
    }

    /**
     * Any 400 is retryable unless its body contains "Code":62, as in {"Code":62,...}; a body that
     * cannot be decoded is not retryable, and a 400 with no body stays retryable.
     */
    private boolean is400AndRetryable(int networkStatusCode, VolleyError error) {
        boolean retryable = false;

        if (networkStatusCode == 400) {
            retryable = true;

            // This error code is not OK for retry
            final int ErrorCode_AccountNotActive400 = 62;

            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    String errorString = new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    if (errorString.contains("\"" + "Code" + "\":" + ErrorCode_AccountNotActive400)) {
                        retryable = false;
                    }
                } catch (UnsupportedEncodingException e) {
                    retryable = false;
                }
            }
        }

        return retryable;
    }

    /**
     * Treats Volley's NetworkError and TimeoutError, and any IOException, as transport-level
     * failures; null gives false.
     */
    public static boolean isNetworkException(Exception exception) {
        return ((exception != null) && ((exception instanceof NetworkError) || (exception instanceof TimeoutError) ||
                (exception instanceof IOException)));
    }

    @Override
    public void retry(VolleyError error, String url) throws VolleyError {
        // Stays 0 when there is no HTTP response, such as on a timeout, so none of the status-code
        // tests match.
        int networkStatusCode = 0;
        if (error.networkResponse != null) {
            networkStatusCode = error.networkResponse.statusCode;
        }

        // Check for specific Volley network error
        if (isNetworkException(error) ||
                // Check for 500 web service errors
                (networkStatusCode >= 500 && networkStatusCode <= 599) ||
                // Check for retryable 400 error
                (retry400 && is400AndRetryable(networkStatusCode, error)) ||
                // Check for a retryable error message
                (hasRetryableErrorMessage(networkStatusCode, error))) {

            // The count is raised before the check, so with MAX_RETRIES 3 the fourth failure finds
            // no attempt left and is thrown: one send plus three retries.
            mCurrentRetryCount++;
            if (!hasAttemptRemaining()) {
                throw error;
            }

            // Returning without throwing makes Volley send the request again.
            Analytics.INSTANCE.httpRetry();
            if (isNetworkException(error)) {
                Analytics.INSTANCE.httpNetworkRetry();
            } else {
                Analytics.INSTANCE.httpWebapiRetry();
            }

            // A 504 is also reported on its own, with the URL path as the endpoint attribute when
            // the path is present.
            if (networkStatusCode == 504) {
                Map<String, String> attributes = new HashMap<String, String>();
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                if (path != null) {
                    attributes.put("endpoint", path);
                }
                Analytics.INSTANCE.http504Error(attributes);
            }
        } else {
            // Not retrying for this error code/message, just throw it to the next processor
            throw error;
        }
    }
}
