/*
 * Wraps one API key; createFirebaseOptions uses only the first one.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class ApiKey(
        @SerializedName("current_key") val currentKey: String = ""
)
