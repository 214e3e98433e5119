/*
 * Implements AnalyticsAdapter by turning each event call into a name plus an optional
 * String-to-String attribute map and handing both to AppCenterAnalyticsWrapper. Typed parameters
 * are converted to text here, and free-form Any-valued maps pass through
 * convertAttributeMapToString first. Every event funnels into sendCustomEvent, which logs it at
 * debug level and forwards it unless debugBuild is set. The class is open, and its wrapper and
 * debugBuild are mutable, so both can be replaced after construction; each call reads their
 * current values.
 */
package com.sollaren.customappbuilder.analytics

import org.slf4j.LoggerFactory

open class AppCenterAnalyticsAdapter : AnalyticsAdapter {

    companion object {
        /**
         * Shared across instances and used only for the debug-level echo of each event.
         */
        private val Log = LoggerFactory.getLogger(AppCenterAnalyticsAdapter::class.java)
    }

    /**
     * Receives every event that passes the debugBuild check, so replacing it redirects all later
     * events.
     */
    var wrapper = AppCenterAnalyticsWrapper()
    /**
     * Defaults to false, so a new adapter forwards events until this is set to true.
     */
    var debugBuild = false

    ////
    //// Do the logging
    ////
    private fun convertAttributeMapToString(attributes: Map<String, Any>?) : Map<String, String> {
        // Starts empty, so a null input yields an empty map rather than null.
        val attributesString = mutableMapOf<String, String>()
        // Each value becomes its toString text; for example, mapOf("retries" to 2) gives
        // {"retries"="2"}.
        attributes?.forEach { (key, value) -> attributesString[key] = value.toString() }
        return attributesString
    }

    // Events are only logged locally in debug builds
    private fun sendCustomEvent(name: String, attributes: Map<String, String>? = null) {
        // Runs on every call regardless of debugBuild, and a missing map prints as "null".
        Log.debug("$name: ${attributes?.toString()}")
        // The map is passed on as given, possibly null or empty, in which case the wrapper sends a
        // name-only event.
        if (!debugBuild) wrapper?.logCustom(name,attributes)
    }

    ////
    //// Events with extra info
    ////
    override fun attachmentDownload(downloadType: String) : Unit =
            sendCustomEvent(ATTACHMENT_DOWNLOAD, mutableMapOf(ATTACHMENT_DOWNLOAD_TYPE to downloadType))

    /**
     * Only true flags become attributes: customListError(columnDefNotFound = true) sends
     * {"ColumnDefNotFound"="true"}, and a call with all flags false sends an empty map, which the
     * wrapper reports as a bare event.
     */
    override fun customListError(defNotFound: Boolean, columnDefNotFound: Boolean, dataTypeMismatch: Boolean) = sendCustomEvent(CUSTOM_LIST_ERROR, mutableMapOf<String,String>().apply {
        if (defNotFound) put(DEF_NOT_FOUND, defNotFound.toString())
        if (columnDefNotFound) put(COLUMN_DEF_NOT_FOUND, columnDefNotFound.toString())
        if (dataTypeMismatch) put(DATA_TYPE_MISMATCH, dataTypeMismatch.toString())
    })

    /**
     * All four values are always sent; for example, (3, true, false, 5) gives Pages=3,
     * ScannerUsed=true, SearchUsed=false, SearchTextCount=5.
     */
    override fun customListSelection(pages: Int, scannerUsed: Boolean, searchUsed: Boolean, searchTextCount: Int) =
            sendCustomEvent(CUSTOM_LIST_SELECTION, mutableMapOf(
                    PAGES to pages.toString(),
                    SCANNER_USED to scannerUsed.toString(),
                    SEARCH_USED to searchUsed.toString(),
                    SEARCH_TEXT_COUNT to searchTextCount.toString()
            ))

    /**
     * The function name goes out unchanged under the FuncName key.
     */
    override fun locationServiceStartFailed(funcName: String) =
            sendCustomEvent(LOCATION_SERVICE_START_FAILED, mutableMapOf(FUNC_NAME to funcName))

    /**
     * Both counts go out as decimal text, under a key set that partly overlaps with
     * customListSelection.
     */
    override fun moduleMenuSearchSelection(searchTextCount: Int, modulesVisible: Int) =
            sendCustomEvent(MODULE_MENU_SEARCH_SELECTION, mutableMapOf(
                    SEARCH_TEXT_COUNT to searchTextCount.toString(),
                    MODULES_VISIBLE to modulesVisible.toString()
            ))

    /**
     * These private helpers take the already converted map and are reached only through the public
     * overrides further down.
     */
    private fun encryptionMigrationIssueString(attributes: Map<String,String>) = sendCustomEvent(ENCRYPTION_MIGRATION_ISSUE, attributes)
    private fun encryptionMigrationString(attributes: Map<String,String>) = sendCustomEvent(ENCRYPTION_MIGRATION, attributes)
    private fun zeroSizeBinaryFileIssueString(attributes: Map<String,String>) = sendCustomEvent(ZERO_SIZE_BINARY_FILE_ISSUE, attributes)

    ////
    //// Events with NO extra info
    ////
    override fun SubmissionHistoryItemView() = sendCustomEvent(SUBMISSION_HISTORY_ITEM_VIEW)
    override fun SubmissionHistoryListView() = sendCustomEvent(SUBMISSION_HISTORY_LIST_VIEW)
    override fun customListNoValueInList() = sendCustomEvent(CUSTOM_LIST_NO_VALUE_IN_LIST)

    /**
     * Any-valued attributes are stringified first; null yields an empty map, so the event is sent
     * with no attributes.
     */
    override fun encryptionMigration(attributes: Map<String, Any>?) = encryptionMigrationString(convertAttributeMapToString(attributes))
    override fun encryptionMigrationIssue(attributes: Map<String, Any>?) = encryptionMigrationIssueString(convertAttributeMapToString(attributes))

    override fun formDraftOpened() = sendCustomEvent(FORM_DRAFT_OPENED)
    override fun formDraftSavedAgain() = sendCustomEvent(FORM_DRAFT_SAVED_AGAIN)
    override fun formDraftSavedFirst() = sendCustomEvent(FORM_DRAFT_SAVED_FIRST)
    override fun formExit() = sendCustomEvent(FORM_EXIT)
    override fun formOpened() = sendCustomEvent(FORM_OPENED)
    override fun formSubmit() = sendCustomEvent(FORM_SUBMIT)
    override fun formTransferred() = sendCustomEvent(FORM_TRANSFERRED)
    override fun formTransferredNoUser() = sendCustomEvent(FORM_TRANSFERRED_NO_USER)
    /**
     * Unlike the other map-taking events, this passes the caller's map straight through, so null
     * reaches the wrapper as null.
     */
    override fun http504Error(attributes: Map<String, String>?) = sendCustomEvent(HTTP_504_ERROR, attributes)
    override fun httpNetworkRetry() = sendCustomEvent(HTTP_NETWORK_RETRY)
    override fun httpRetry() = sendCustomEvent(HTTP_RETRY)
    override fun httpWebapiRetry() = sendCustomEvent(HTTP_WEBAPI_RETRY)
    override fun moduleListReadError() = sendCustomEvent(MODULE_LIST_READ_ERROR)
    override fun submissionStatusCheckTimeout() = sendCustomEvent(SUBMISSION_STATUS_CHECK_TIMEOUT)
    override fun transferCancelled() = sendCustomEvent(TRANSFER_CANCELLED)
    override fun transferCompleted() = sendCustomEvent(TRANSFER_COMPLETED)
    override fun transferDeclined() = sendCustomEvent(TRANSFER_DECLINED)
    override fun transferDraftOpened() = sendCustomEvent(TRANSFER_DRAFT_OPENED)
    override fun transferDraftSavedAgain() = sendCustomEvent(TRANSFER_DRAFT_SAVED_AGAIN)
    override fun transferDraftSavedFirst() = sendCustomEvent(TRANSFER_DRAFT_SAVED_FIRST)
    override fun transferExit() = sendCustomEvent(TRANSFER_EXIT)
    override fun transferOpened() = sendCustomEvent(TRANSFER_OPENED)
    override fun transferUsersNoNetwork() = sendCustomEvent(TRANSFER_USERS_NO_NETWORK)
    override fun webPortal() = sendCustomEvent(WEB_PORTAL)
    /**
     * Follows the same conversion path as the encryption events, so a null map also ends up as a
     * name-only event.
     */
    override fun zeroSizeBinaryFileIssue(attributes: Map<String, Any>?) = zeroSizeBinaryFileIssueString(convertAttributeMapToString(attributes))
}
