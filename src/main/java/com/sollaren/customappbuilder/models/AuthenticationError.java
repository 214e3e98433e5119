/*
 * Turns a parsed authentication error body into a TransportError that carries an HTTP status and a
 * string code for the rest of the app. The private fields mirror the snake_case keys of the error
 * body and have no setters here, so they are filled from outside, for example through the
 * inherited BaseModel.fromJson. toTransportError copies the description as the message. When no
 * error key is present, it falls back to the Volley response status. Otherwise it picks the status
 * and code by walking an ordered chain of string comparisons against the constants below.
 */
package com.sollaren.customappbuilder.models;

import android.content.Context;

import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

public class AuthenticationError extends BaseModel
{
    private static final String ACCESS_DENIED = "access_denied";
    private static final String ACCESS_DENIED_DESC = "No permissions for mobile access";

    private static final String APPVERSION_NOT_SUPPORTED = "appversion_not_supported";
    private static final String APPVERSION_NOT_SUPPORTED_DESC = "Client's application is no longer supported";

    public static final String DEVICE_JAILBROKEN = "device_jailbroken";
    public static final String DEVICE_JAILBROKEN_DESC = "Current security level doesn't allow to log in if device is jailbroken";

    /**
     * INVALID_GRANT1 and INVALID_GRANT2 hold the same key, so the branches below tell the two
     * cases apart only by an exact match on error_description. Any other description for this key
     * reaches the final fallback.
     */
    public static final String INVALID_GRANT1 = "invalid_grant";
    public static final String INVALID_GRANT1_DESC = "User authentication failed. Incorrect email and/or password";

    public static final String INVALID_GRANT2 = "invalid_grant";
    public static final String INVALID_GRANT2_DESC = "Refresh token is not valid";

    private static final String INVALID_GRANT_INACTIVE = "invalid_grant_inactive";
    private static final String INVALID_GRANT_INACTIVE_DESC = "User is inactive";

    private static final String INVALID_GRANT_LOCKED = "invalid_grant_locked";
    private static final String INVALID_GRANT_LOCKED_DESC = "User is locked";

    /**
     * Compared against error_reason, not error, to split an expired password out of the
     * refresh-token failure.
     */
    public static final String ERROR_REASON_PASSWORD_EXPIRED = "password_expired";

    public static final String INVALID_GRANT_PASSWORD_EXPIRED_RESET_REQUIRED = "invalid_grant_password_expired_reset_required";
    public static final String INVALID_GRANT_PASSWORD_EXPIRED_RESET_REQUIRED_DESC = "Password is expired. Reset is required.";

    /**
     * The same key sharing holds for the two agent constants and the two time-tag constants: the
     * description alone picks the branch.
     */
    private static final String INVALID_AGENT1 = "invalid_agent";
    private static final String INVALID_AGENT1_DESC = "No User-Agent header. User-Agent header is required";

    private static final String INVALID_AGENT2 = "invalid_agent";
    private static final String INVALID_AGENT2_DESC = "Incorrect User-Agent header value. User-Agent header should specify client's platform and application versions in format <platform name>/<platform version> <client app name>/<client app version>";

    private static final String INVALID_CLIENT_TIMETAG1 = "invalid_client_timetag";
    private static final String INVALID_CLIENT_TIMETAG1_DESC = "Invalid client's time tag";

    private static final String INVALID_CLIENT_TIMETAG2 = "invalid_client_timetag";
    private static final String INVALID_CLIENT_TIMETAG2_DESC = "Other user or other device has more fresh link to this device or user";

    private static final String INVALID_DEVICE_SERIAL = "invalid_device_serial";
    private static final String INVALID_DEVICE_SERIAL_DESC = "Invalid device serial number";

    private static final String INVALID_REQUEST = "invalid_request";
    private static final String INVALID_REQUEST_DESC = "Credentials data wrong";

    public static final String PASSCODE_DISABLED = "passcode_disabled";
    public static final String PASSCODE_DISABLED_DESC = "Current security level doesn't allow to log in if passcode disabled";

    private static final String PLATFORM_NOT_SUPPORTED = "platform_not_supported";
    private static final String PLATFORM_NOT_SUPPORTED_DESC = "Client's platform is no longer supported";

    public static final String SERVER_ERROR = "server_error";
    private static final String SERVER_ERROR_DESC = "Internal server error";

    private static final String SETUP_NOT_COMPLETED = "setup_not_completed";
    private static final String SETUP_NOT_COMPLETED_DESC = "The application has not been setup. Please check back later or contact your administrator.";

    public static final String TEMPORARILY_UNAVAILABLE = "temporarily_unavailable";
    private static final String TEMPORARILY_UNAVAILABLE_DESC = "Service is unavailable. Try to repeat the request later";

    private String error;
    private String error_description;
    private String error_reason;
    private String email_address;
    private String password_lifetime_days;

    /**
     * The parameter error hides the field of the same name, so this.error is the body's key while
     * error is the Volley failure. The Volley failure is used only for its network response when
     * the key is missing. A new TransportError is built on each call and returned.
     */
    public TransportError toTransportError(Context context, VolleyError error)
    {
        TransportError te = new TransportError();
        te.setContext(context);
        te.setMessage(error_description);

        // With no key there is nothing to map. The code stays unset, and the response code is set
        // only when Volley got a response, so a failure with no response leaves it unset here.
        if (Utilities.isNullOrEmpty(this.error)) {
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null)
                te.setResponseCode(networkResponse.statusCode);

            // At this time, we've done all we can.
            return te;
        }

        // Branch order matters because the first match wins. For example, key "invalid_grant" with
        // description "Refresh token is not valid" and reason "password_expired" matches the third
        // branch and yields 403 with "994". Without that reason it skips to the later branch and
        // yields 403 with "997". Moving the plain refresh-token branch above the expired one would
        // make the "994" case unreachable.
        if (this.error.equals(INVALID_REQUEST)) {
            te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            te.setCode("4");
        } else if (this.error.equals(INVALID_GRANT1) && error_description.equals(INVALID_GRANT1_DESC)) {
            te.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            te.setCode("3");
        } else if (this.error.equals(INVALID_GRANT2) && error_description.equals(INVALID_GRANT2_DESC) && (error_reason != null && error_reason.equals(ERROR_REASON_PASSWORD_EXPIRED))) {
            te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
            te.setCode("994");
        } else if (this.error.equals(INVALID_GRANT_PASSWORD_EXPIRED_RESET_REQUIRED)) {
            te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
            te.setCode("994");
            te.setEmailAddress(email_address);
            te.setPasswordLifetime(password_lifetime_days);
        } else if (this.error.equals(INVALID_GRANT2) && error_description.equals(INVALID_GRANT2_DESC)) {
            te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
            te.setCode("997");
        } else if (this.error.equals(INVALID_GRANT_INACTIVE)) {
            te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
            te.setCode("18");
        } else if (this.error.equals(INVALID_GRANT_LOCKED)) {
            te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
            te.setCode("996");
        } else if (this.error.equals(ACCESS_DENIED)) {
            te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
            te.setCode("20");
        } else if (this.error.equals(INVALID_AGENT1) && error_description.equals(INVALID_AGENT1_DESC)) {
            te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            te.setCode("5");
        } else if (this.error.equals(INVALID_AGENT2) && error_description.equals(INVALID_AGENT2_DESC)) {
            te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            te.setCode("6");
        } else if (this.error.equals(SERVER_ERROR)) {
            te.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            te.setCode("1");
        } else if (this.error.equals(TEMPORARILY_UNAVAILABLE)) {
            te.setResponseCode(HttpURLConnection.HTTP_UNAVAILABLE);
            te.setCode("2");
        } else if (this.error.equals(PLATFORM_NOT_SUPPORTED)) {
            te.setResponseCode(HttpURLConnection.HTTP_GONE);
            te.setCode("8");
        } else if (this.error.equals(APPVERSION_NOT_SUPPORTED)) {
            te.setResponseCode(HttpURLConnection.HTTP_GONE);
            te.setCode("7");
        } else if (this.error.equals(INVALID_DEVICE_SERIAL)) {
            te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            te.setCode("998");
        } else if (this.error.equals(INVALID_CLIENT_TIMETAG1) && error_description.equals(INVALID_CLIENT_TIMETAG1_DESC)) {
            te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            te.setCode("999");
        } else if (this.error.equals(INVALID_CLIENT_TIMETAG2) && error_description.equals(INVALID_CLIENT_TIMETAG2_DESC)) {
            te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
            te.setCode("999");
        } else if (this.error.equals(SETUP_NOT_COMPLETED) ) {
            te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
            te.setCode("995");
        } else if (this.error.equals(PASSCODE_DISABLED) ) {
            te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
            te.setCode("992");
        } else if (this.error.equals(DEVICE_JAILBROKEN) ) {
            te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
            te.setCode("993");
        } else {
            te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            te.setCode("0");
        }

        return te;
    }
}
