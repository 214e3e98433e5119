/*
 * Pairs a user id, -1 by default, with a name, mapped by Gson.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferUser(

    @SerializedName("Id")
    var id: Int = -1,

    @SerializedName("Name")
    var name: String = ""

) : BaseModel()
