package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * Subclassing ArrayList gives Gson a concrete type for a top-level array of download URLs.
 */
class BinaryDataUrlResponse : ArrayList<BinaryDataUrlResponseItem>()

/**
 * The download URL of one requested binary, matched to it by binaryId.
 */
data class BinaryDataUrlResponseItem(
    @SerializedName("BinaryId")
    var binaryId: String = "",
    @SerializedName(value = "OriginalUrl", alternate = ["originalUrl"])
    var originalUrl: String = ""
)
