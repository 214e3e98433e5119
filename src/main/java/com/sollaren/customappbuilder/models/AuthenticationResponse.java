/*
 * Holds a token response read through Gson: access and refresh tokens, lifetime, session id, token
 * type and a temporary-password flag, exposed through read-only getters.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

public class AuthenticationResponse extends BaseModel
{
    private String access_token;

    private long expires_in;

    private String refresh_token;

    private long sessionId;

    private String token_type;

    private boolean has_temporary_password;

    /**
     * Explicit names are needed because the keys ".expires" and ".issued" start with a dot and
     * cannot be Java field names.
     */
    @SerializedName(".expires")
    private String expires;

    @SerializedName(".issued")
    private String issued;

    public String getAccess_token()
    {
        return access_token;
    }

    public long getExpires_in()
    {
        return expires_in;
    }

    public String getRefresh_token()
    {
        return refresh_token;
    }

    public long getSessionId()
    {
        return sessionId;
    }

    public boolean hasTemporaryPassword()
    {
        return has_temporary_password;
    }

}
