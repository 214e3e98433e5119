/*
 * Describes one action taken on a form transfer: the target user id (default -1 when unset), the
 * action type, optional notes and whether it is a new form; toUserName alone lacks a
 * SerializedName key.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Transfer class for form transfer request
 */
data class Transfer(
    @SerializedName("ToUserId")
    var toUserId: Int = -1,
    var toUserName: String = "",
    @SerializedName("Action")
    var action: TransferActionType = TransferActionType.Transfer,
    @SerializedName("Notes")
    var notes: String? = null,
    @SerializedName("NewForm")
    var newForm: Boolean = false
) : BaseModel(), Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }

    fun isCancel(): Boolean = action == TransferActionType.Cancel

    /**
     * Cancel satisfies both this check and isCancel.
     */
    fun isDeclineOrCancel(): Boolean =
        action == TransferActionType.Decline || action == TransferActionType.Cancel

    fun isComplete(): Boolean = action == TransferActionType.Complete
}
