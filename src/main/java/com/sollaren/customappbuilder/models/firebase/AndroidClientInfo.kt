/*
 * Holds the package name that createFirebaseOptions matches against the app id.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class AndroidClientInfo(
        @SerializedName("package_name") val packageName: String = ""
)
