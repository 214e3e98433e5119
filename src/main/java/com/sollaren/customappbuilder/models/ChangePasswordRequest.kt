/*
 * Renders an old and new password, plus an optional session ID, as a URL query string from
 * toString.
 */
package com.sollaren.customappbuilder.models

import java.net.URLEncoder
import java.util.Locale

data class ChangePasswordRequest(
    var oldPassword: String,
    var newPassword: String,
    var sessionID: String? = null
) : BaseModel() {

    override fun toString(): String {
        // SessionID is added only when non-null; each value is UTF-8 URL-encoded, so an '&' in a
        // password becomes %26.
        return if (sessionID != null)
            String.format(Locale.US, "?OldPassword=%s&NewPassword=%s&SessionID=%s", encode(oldPassword), encode(newPassword), encode(sessionID!!))
        else
            String.format(Locale.US, "?OldPassword=%s&NewPassword=%s", encode(oldPassword), encode(newPassword))
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
