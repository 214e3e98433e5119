/*
 * Holds a password status read from JSON and derives the days left before expiry, measured against
 * the server's time rather than the device clock.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PasswordStatus(
    @SerializedName("changeRequired")
    var changeRequired: Boolean = false,
    @SerializedName("expireTimeUtc")
    var expireTimeUtc: CustomDateTime = CustomDateTime.nowUtc(),
    @SerializedName("serverTimeUtc")
    var serverTimeUtc: CustomDateTime = CustomDateTime.nowUtc()
) : BaseModel(), Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }

    val passwordExpirationDays: Int
        get() {
            val diff = CustomDateTime.daysBetween(serverTimeUtc, expireTimeUtc)
            // Clamps to 0 when the difference is negative or a change is required, e.g. a
            // difference of 5 with changeRequired true still yields 0.
            return if (diff < 0 || changeRequired) 0 else diff
        }
}
