/*
 * One client entry pairing its identifying info with the list of its API keys.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class Client(
        @SerializedName("client_info") val clientInfo: ClientInfo = ClientInfo(),
        @SerializedName("api_key") val apiKeys: List<ApiKey> = ArrayList()
)
