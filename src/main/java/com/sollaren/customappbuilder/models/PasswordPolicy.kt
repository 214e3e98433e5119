/*
 * Gson model holding the password policy text read from the "Policy" key, null when not supplied.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PasswordPolicy(
    @SerializedName("Policy")
    var policy: String? = null
) : BaseModel(), Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
