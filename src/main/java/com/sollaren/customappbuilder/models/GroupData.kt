/*
 * Gson model holding groups from the "Groups" key; nullable despite empty default.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class GroupData(
    @SerializedName("Groups")
    var groups: List<Group>? = emptyList()
)
