/*
 * Carries one transfer submission as mapped by Gson: who submitted it, whether and by whom it was
 * declined, decline notes, page numbers and field values, with helpers that build form data and a
 * status label.
 */
package com.sollaren.customappbuilder.models

import android.content.Context
import com.att.workforcemanager.sec.R
import com.google.gson.annotations.SerializedName

data class TransferSubmission(

    @SerializedName("FormStatusId")
    var formStatusId: Long = -1,

    @SerializedName("SubmittedByUser")
    var submittedByUser: TransferUser = TransferUser(),

    @SerializedName("Submitted")
    var submitted: CustomDateTime = CustomDateTime.now(),

    @SerializedName("Declined")
    var declined: Boolean = false,

    @SerializedName("DeclinedByUser")
    var declinedByUser: TransferUser = TransferUser(),

    @SerializedName("DeclineNotes")
    var declineNotes: String = "",

    /**
     * List of page numbers
     */
    @SerializedName("Pages")
    var pages: MutableList<Int> = ArrayList(),

    @SerializedName("FieldsValues")
    var fieldValues: MutableList<FormFieldData> = ArrayList()
) : BaseModel() {

    /**
     * Adds every field value into the list of a freshly built FormData; the entries are the same
     * objects, not copies.
     */
    fun getFormData(): FormData {
        return FormData().also {
            it.fieldValues.addAll(fieldValues)
        }
    }

    /**
     * The declined flag picks the string: declinedByUser's name when true, otherwise
     * submittedByUser's name.
     */
    fun getTransferStatusLabel(context: Context): String {
        return if (declined) {
            context.getString(R.string.declined_by, declinedByUser.name)
        } else {
            context.getString(R.string.transferred_from, submittedByUser.name)
        }
    }
}
