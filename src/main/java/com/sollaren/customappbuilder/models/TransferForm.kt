package com.sollaren.customappbuilder.models

import android.content.Context
import com.att.workforcemanager.sec.R
import com.google.gson.annotations.SerializedName

/**
 * A form being passed between users. Each user fills the pages from one transfer page (a page with
 * transfer rules) up to the next visible one, then submits; the submissions so far come with the
 * form. A declined submission goes back to its submitter, who fills those pages again.
 *
 * Page numbers here are positions in form.pages, not page indexes.
 */
class TransferForm : BaseModel() {

    @SerializedName("FormHeaderId")
    var formHeaderId: Long = -1

    @SerializedName("CompanyModuleId")
    var companyModuleId: Long = -1

    @SerializedName("Version")
    var version: String = ""

    @SerializedName("Created")
    var created: CustomDateTime = CustomDateTime.now()

    @SerializedName("Submissions")
    var submissions: List<TransferSubmission> = ArrayList()

    // Local state, kept in the transfer_form table.
    var name: String = ""
    var description: String = ""
    var syncStatus: SyncStatusType = SyncStatusType.New
    var deleted: Boolean = false
    var deletedTimestamp: CustomDateTime = CustomDateTime(0L)
    var lastUserId: Int = -1
    var lastUserName: String = ""
    var lastSubmitted: CustomDateTime = CustomDateTime(0L)
    var lastFormStatusId: Long = 0
    var declined: Boolean = false
    var draftSaved: Boolean = false

    /**
     * Adds the field values of every submission, oldest first, to formData. A later value replaces
     * an earlier one with the same path. The value objects are shared, not copied.
     */
    fun addSubmissionsToFormData(formData: FormData) {
        for (submission in submissions) {
            for (fieldValue in submission.fieldValues) {
                formData.fieldValues.removeIf { samePath(it, fieldValue) }
                formData.fieldValues.add(fieldValue)
            }
        }
    }

    /**
     * Indexes of every page that came with a submission.
     */
    fun getAllSubmissionPages(): List<Int> {
        return submissions.flatMap { it.pages }.distinct()
    }

    /**
     * Notes of the last submission when it was declined, else "".
     */
    fun getDeclineNotes(): String {
        val last = submissions.lastOrNull()
        return if (last != null && last.declined) last.declineNotes else ""
    }

    /**
     * The user a decline sends the form back to: the submitter of the last submission that was
     * not declined.
     */
    fun getDeclineToUserName(): String {
        return submissions.lastOrNull { !it.declined }?.submittedByUser?.name ?: ""
    }

    /**
     * Position of the last page that came with any submission, or -1.
     */
    fun getLastReceivedTransferPageNumber(form: Form, formData: FormData): Int {
        return lastPosition(form, getAllSubmissionPages())
    }

    /**
     * The latest submission that holds the page at this position. A page that no submission lists
     * belongs to the submission of the other pages between the same transfer pages.
     */
    fun getSubmissionForPage(pageIndex: Int, pageNumber: Int, form: Form, formData: FormData): TransferSubmission? {
        submissions.lastOrNull { it.pages.contains(pageIndex) }?.let { return it }

        val pages = form.pages
        var start = pageNumber
        while (start > 0 && !pages[start].isTransferPage) {
            start--
        }
        var end = pageNumber + 1
        while (end < pages.size && !pages[end].isTransferPage) {
            end++
        }
        val segment = (start until end).map { pages[it].index }
        return submissions.lastOrNull { submission -> submission.pages.any { segment.contains(it) } }
    }

    /**
     * Declined, or transferred, and by whom.
     */
    fun getTransferStatusLabel(context: Context): String {
        return if (declined) {
            context.getString(R.string.declined_by, lastUserName)
        } else {
            context.getString(R.string.transferred_from, lastUserName)
        }
    }

    /**
     * True while no submission stands, so the holder began the form and has nobody to decline to.
     */
    fun isFirstUser(): Boolean {
        return submissions.none { !it.declined }
    }

    /**
     * Section field values are kept as section form items, so they are dropped from the
     * submissions.
     */
    fun removeSectionFieldsFromSubmissions() {
        for (submission in submissions) {
            submission.fieldValues.removeIf { it.isSectionField }
        }
    }

    companion object {
        private fun samePath(a: FormFieldData, b: FormFieldData): Boolean {
            return a.pageIndex == b.pageIndex && a.fieldIndex == b.fieldIndex && a.instanceNum == b.instanceNum &&
                    a.sectionFieldIndex == b.sectionFieldIndex && a.sectionFieldInstanceNum == b.sectionFieldInstanceNum
        }

        private fun lastPosition(form: Form, pageIndexes: Collection<Int>): Int {
            return form.pages.indexOfLast { pageIndexes.contains(it.index) }
        }

        private fun isVisible(page: FieldsContainer, formData: FormData): Boolean {
            return formData.findPageValue(page.index)?.isHidden != true
        }

        /**
         * The next visible transfer page after the one that starts the current holder's pages.
         * Those pages start after the last page of the submissions that stand (not declined), or
         * at the first page for a new transfer (transferForm null).
         */
        @JvmStatic
        fun getNextVisibleTransferPointPageNumber(form: Form, formData: FormData, transferForm: TransferForm?): Int {
            val standingPages = transferForm?.submissions?.filter { !it.declined }?.flatMap { it.pages } ?: emptyList()
            val start = lastPosition(form, standingPages) + 1
            val pages = form.pages
            for (position in start + 1 until pages.size) {
                if (pages[position].isTransferPage && isVisible(pages[position], formData)) {
                    return position
                }
            }
            return -1
        }

        @JvmStatic
        fun getNextVisibleTransferPointPage(form: Form, formData: FormData, transferForm: TransferForm?): FieldsContainer? {
            val position = getNextVisibleTransferPointPageNumber(form, formData, transferForm)
            return if (position != -1) form.pages[position] else null
        }

        /**
         * The last visible transfer page before nextPageNumber (before the end when it is -1), or
         * -1.
         */
        @JvmStatic
        fun getPrevVisibleTransferPointPageNumber(nextPageNumber: Int, form: Form, formData: FormData): Int {
            val pages = form.pages
            val end = if (nextPageNumber == -1) pages.size else nextPageNumber
            for (position in end - 1 downTo 0) {
                if (pages[position].isTransferPage && isVisible(pages[position], formData)) {
                    return position
                }
            }
            return -1
        }
    }
}
