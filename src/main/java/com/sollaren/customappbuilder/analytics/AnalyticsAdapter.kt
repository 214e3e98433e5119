/*
 * Declares the analytics events the app can report, one method per event, so callers depend on
 * this contract rather than on the App Center backend. Events that carry details take typed
 * parameters, and an implementation turns them into string attributes.
 */
package com.sollaren.customappbuilder.analytics

interface AnalyticsAdapter {
    fun attachmentDownload(downloadType: String)
    /**
     * All three flags default to false, so a caller passes only the failures that occurred.
     */
    fun customListError(defNotFound: Boolean = false, columnDefNotFound: Boolean = false, dataTypeMismatch: Boolean = false)
    fun customListNoValueInList()
    fun customListSelection(pages: Int, scannerUsed: Boolean, searchUsed: Boolean, searchTextCount: Int)
    /**
     * Free-form attributes default to null and may hold values of any type.
     */
    fun encryptionMigration(attributes: Map<String, Any>? = null)
    fun encryptionMigrationIssue(attributes: Map<String, Any>? = null)
    fun formDraftOpened()
    fun formDraftSavedAgain()
    fun formDraftSavedFirst()
    fun formExit()
    fun formOpened()
    fun formSubmit()
    fun formTransferred()
    fun formTransferredNoUser()
    /**
     * Unlike the other map-taking events, this map is already String to String and has no default,
     * so callers must pass it or null explicitly.
     */
    fun http504Error(attributes: Map<String, String>?)
    fun httpNetworkRetry()
    fun httpRetry()
    fun httpWebapiRetry()
    fun locationServiceStartFailed(funcName: String)
    fun moduleListReadError()
    fun moduleMenuSearchSelection(searchTextCount: Int, modulesVisible: Int)
    fun SubmissionHistoryItemView()
    fun SubmissionHistoryListView()
    fun submissionStatusCheckTimeout()
    fun transferCancelled()
    fun transferCompleted()
    fun transferDeclined()
    fun transferDraftOpened()
    fun transferDraftSavedAgain()
    fun transferDraftSavedFirst()
    fun transferExit()
    fun transferOpened()
    fun transferUsersNoNetwork()
    fun webPortal()
    fun zeroSizeBinaryFileIssue(attributes: Map<String, Any>? = null)
}
