package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * Sign-out request class
 */
data class SignoutRequest(
    @SerializedName("Usertime")
    var userTime: CustomDateTime = CustomDateTime.now(),
    @SerializedName("Position")
    var position: Position? = Position()
) : BaseModel()
