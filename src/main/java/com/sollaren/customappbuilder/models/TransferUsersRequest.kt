/*
 * Request body carrying user ids and group ids under capitalized JSON keys.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferUsersRequest(
        @SerializedName("UserIds") var userIds: List<Int>? = null,
        @SerializedName("GroupIds") var groupIds: List<Long>? = null
) : BaseModel()
