/*
 * Identifies a client: its package name selects it, and its app id becomes the application id.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class ClientInfo(
        @SerializedName("mobilesdk_app_id") val mobileSdkAppId: String = "",
        @SerializedName("android_client_info") val androidClientInfo: AndroidClientInfo = AndroidClientInfo()
)
