/*
 * Holds the string constants for the analytics layer: each event's name as sent to App Center, and
 * the attribute keys that AppCenterAnalyticsAdapter puts into an event's map. The JvmName
 * annotation fixes the Java class holding these top-level constants to AnalyticsAdapterKt, so Java
 * callers reach them as AnalyticsAdapterKt.NAME.
 */
@file:JvmName("AnalyticsAdapterKt")

package com.sollaren.customappbuilder.analytics

const val ATTACHMENT_DOWNLOAD = "Attachment Download"
const val ATTACHMENT_DOWNLOAD_SINGLE = "Single"     // not used
const val ATTACHMENT_DOWNLOAD_ALL = "All"           // not used
/**
 * Key whose value is the downloadType string passed to attachmentDownload, which is sent as given
 * and not checked against the values above.
 */
const val ATTACHMENT_DOWNLOAD_TYPE = "Download Type"

const val CUSTOM_LIST_ERROR = "Custom List Error"
/**
 * These three keys appear in a Custom List Error event only when their flag is true, and then
 * always with the value "true".
 */
const val DEF_NOT_FOUND = "DefNotFound"
const val COLUMN_DEF_NOT_FOUND = "ColumnDefNotFound"
const val DATA_TYPE_MISMATCH = "DataTypeMismatch"

const val CUSTOM_LIST_SELECTION = "Custom List Selection"
/**
 * The four keys below are always sent together by customListSelection; numbers and booleans arrive
 * as their toString text, such as "3" or "false".
 */
const val PAGES = "Pages"
const val SCANNER_USED = "ScannerUsed"
const val SEARCH_USED = "SearchUsed"
const val SEARCH_TEXT_COUNT = "SearchTextCount"

const val CUSTOM_LIST_NO_VALUE_IN_LIST = "No Value In List"

/**
 * The two encryption migration events and the zero-size binary file event have no fixed keys here;
 * their attribute names come from the caller's map.
 */
const val ENCRYPTION_MIGRATION = "Encryption Migration"

const val ENCRYPTION_MIGRATION_ISSUE = "Encryption Migration Issue"

const val FORM_DRAFT_OPENED = "Form Draft Opened"
const val FORM_DRAFT_SAVED_AGAIN = "Form Draft Saved Again"
const val FORM_DRAFT_SAVED_FIRST = "Form Draft Saved First"
const val FORM_EXIT = "Form Exit"
const val FORM_OPENED = "Form Opened"
const val FORM_SUBMIT = "Form Submit"
const val FORM_TRANSFERRED = "Form Transferred"
const val FORM_TRANSFERRED_NO_USER = "Form Transferred No User"
const val HTTP_504_ERROR = "HTTP 504 Error"
const val HTTP_NETWORK_RETRY = "HTTP Network Retry"
const val HTTP_RETRY = "HTTP Retry"
const val HTTP_WEBAPI_RETRY = "HTTP WebAPI Retry"
const val LOCATION_SERVICE_START_FAILED = "Location Service Start Failed"
/**
 * Key for the funcName passed to locationServiceStartFailed.
 */
const val FUNC_NAME = "FuncName"

const val MODULE_LIST_READ_ERROR = "Module List Read Error"
const val MODULE_MENU_SEARCH_SELECTION = "Module Menu Search Selection"
/**
 * Sent alongside SEARCH_TEXT_COUNT, a key shared with the custom list selection event.
 */
const val MODULES_VISIBLE = "ModulesVisible"

const val SUBMISSION_HISTORY_ITEM_VIEW = "Submission History Item View"
const val SUBMISSION_HISTORY_LIST_VIEW = "Submission History List View"
const val SUBMISSION_STATUS_CHECK_TIMEOUT = "Submission Status Check Timeout"
const val TRANSFER_CANCELLED = "Transfer Cancelled"
const val TRANSFER_COMPLETED = "Transfer Completed"
const val TRANSFER_DECLINED = "Transfer Declined"
const val TRANSFER_DRAFT_OPENED = "Transfer Draft Opened"
const val TRANSFER_DRAFT_SAVED_AGAIN = "Transfer Draft Saved Again"
const val TRANSFER_DRAFT_SAVED_FIRST = "Transfer Draft Saved First"
const val TRANSFER_EXIT = "Transfer Exit"
const val TRANSFER_OPENED = "Transfer Opened"
const val TRANSFER_USERS_NO_NETWORK = "Transfer Users No Network"
const val WEB_PORTAL = "Web Portal"
const val ZERO_SIZE_BINARY_FILE_ISSUE = "Zero Size Binary File Issue"
