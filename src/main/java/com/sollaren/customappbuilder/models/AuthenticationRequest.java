/*
 * Builds the form-encoded body for a token request. It is either a password grant from user name
 * and password, or a refresh grant from a refresh token and session id. The constructor chosen
 * fixes the grant type, and toString renders the matching body.
 */
package com.sollaren.customappbuilder.models;

import android.net.Uri;

import java.util.Locale;

public class AuthenticationRequest extends BaseModel
{
    private static String GRANT_TYPE_PASSWORD = "password";
    private static String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    private String grantType;
    private String userName;
    private String password;

    private String refreshToken;
    private long sessionId;

    public AuthenticationRequest(String userName, String password)
    {
        this.userName = userName;
        this.password = password;

        grantType = GRANT_TYPE_PASSWORD;
    }

    public AuthenticationRequest(String refreshToken, long sessionId)
    {
        this.refreshToken = refreshToken;
        this.sessionId = sessionId;

        grantType = GRANT_TYPE_REFRESH_TOKEN;
    }

    @Override
    public String toString() {
        // Values pass through Uri.encode, so a user name "a b" becomes "a%20b". The session id is
        // written as a plain number.
        if (grantType.equals(GRANT_TYPE_PASSWORD))
            return String.format(Locale.US, "grant_type=%s&username=%s&password=%s", grantType, Uri.encode(userName), Uri.encode(password));
        else
            return String.format(Locale.US, "grant_type=%s&refresh_token=%s&sessionId=%d", grantType, Uri.encode(refreshToken), sessionId);
    }
}
