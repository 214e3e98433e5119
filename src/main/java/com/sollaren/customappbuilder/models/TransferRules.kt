package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class TransferRules(

    @SerializedName("GotoFirstPage")
    var gotoFirstPage: Boolean = false,

    @SerializedName("UserIds")
    var userIds: MutableList<Int> = ArrayList(),

    @SerializedName("GroupIds")
    var groupIds: MutableList<Long> = ArrayList()
) : BaseModel() {

    /**
     * @return <b>true</b> if groupIds list is empty and exactly one userId in list
     */
    fun toSingleUser(): Boolean {
        // One user id with any group id present does not count as single user.
        return groupIds.size == 0 && userIds.size == 1
    }
}
