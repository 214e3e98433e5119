/*
 * Fetches the stored binaries of one form (images, audio or attachments) in two steps. First it
 * asks the API client for download URLs, one request per binary data type. Then it fetches each
 * returned URL in one of three ways, chosen by the public entry point: through the API client with
 * the bytes saved encrypted on the device, through Android DownloadManager into the public
 * Downloads directory, or by handing the URL to the listener. All entry points and callbacks share
 * the tag list, the in-progress flags and the expected and actual completion counters. Only one
 * single or batch request may run at a time. cleanUp cancels work and resets every piece of shared
 * state, and it also runs after any error.
 */
package com.sollaren.customappbuilder.transport

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory
import com.sollaren.customappbuilder.models.BinaryDataUrlResponse
import com.sollaren.customappbuilder.models.BinaryTag
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.FormBinaryResponse
import com.sollaren.customappbuilder.models.FormFieldBinaryData
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.utilities.Utilities
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import org.slf4j.LoggerFactory

/**
 * tag names the transport requests so that cleanUp can cancel them. formHeaderId and
 * formCreatedUtc are sent with every URL request.
 */
class CabApiBinaryDownloader(private val context: Context, val tag: String, val formHeaderId: Long, val formCreatedUtc: CustomDateTime, val listener: Listener) {

    /**
     * Holds the tags of the current request only. Each entry point refills it, cleanUp empties it,
     * and URL responses look up tags in it by binary id.
     */
    private val binaryTags = ArrayList<BinaryTag>()

    /**
     * Holds the ids that DownloadManager.enqueue returned for the current batch. Each id is
     * removed when its download completes, so cleanUp removes only downloads that are still
     * pending.
     */
    private val downloadManagerRequestIds = ArrayList<Long>()
    /**
     * Fetched lazily together with the receiver registration, so a non-null value means the
     * completion receiver is registered.
     */
    private var downloadmanager: DownloadManager? = null

    /**
     * While either flag is true, every entry point refuses a new request. Completion or cleanUp
     * clears them.
     */
    var batchRequestInProgress: Boolean = false
    var requestInProgress: Boolean = false
    /**
     * The expected count is set to the number of tags, and the actual count rises once per
     * finished file. When the two are equal, the request is complete.
     */
    private var downloadCompleteExpectedCount: Int = 0
    private var downloadCompleteActualCount: Int = 0
    /**
     * Set by each entry point and read only when the URL response arrives.
     */
    private var downloadMethod: Int = DOWNLOAD_HANDSET_API

    /**
     * Both getFormBinaryUrl and getFormBinary report here, so a success carries either a URL list
     * or one binary payload.
     */
    private val binaryRequestListener: RequestListener = object : RequestListener {
        override fun onRequestError(error: TransportError) {
            Log.error("onRequestError(): error={}", error.toErrorString())
            // The error reports every tag of the request and then resets all state, so one failure
            // ends the whole batch.
            listener.onBinaryDownloadError(binaryTags, error, batchRequestInProgress)
            cleanUp()
        }

        override fun onRequestProgress(message: String) {
            // NOP
        }

        override fun onRequestSuccess(responseInfo: Any) {
            if (responseInfo is BinaryDataUrlResponse) {
                Log.debug("onRequestSuccess(): Received URL response")

                // requestBinaryData returns false for an empty URL list or for a DownloadManager
                // tag with no file name; both cases take the error path.
                if (!requestBinaryData(responseInfo)) {
                    onRequestError(TransportError(context, RuntimeException("No binary URLs received")))
                }
            } else {
                // Any response that is not a URL list is cast to FormBinaryResponse, and any other
                // type throws here.
                val response = responseInfo as FormBinaryResponse
                Log.debug("onRequestSuccess(): Received binary data, binaryTag={}, size={}", response.binaryTag, response.binaryData.size)

                // The data is saved before the listener is told, so the file already exists when
                // the callback runs.
                saveBinaryData(response)
                listener.onBinaryDownloadComplete(response.binaryTag, batchRequestInProgress)
                requestInProgress = false

                // With 3 tags, the third payload makes the actual count 3, equal to the expected
                // 3, so the batch callback fires once. A single requestBinary has an expected
                // count of 1, so it also gets onBinaryBatchDownloadComplete.
                ++downloadCompleteActualCount
                Log.debug("onRequestSuccess(): $downloadCompleteActualCount")
                if (downloadCompleteActualCount == downloadCompleteExpectedCount) {
                    Log.debug("onRequestSuccess(): Binary batch download complete")

                    batchRequestInProgress = false
                    listener.onBinaryBatchDownloadComplete()
                }
            }
        }
    }

    private val downloadManagerDownloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Utilities.validateIntentAction(intent, DownloadManager.ACTION_DOWNLOAD_COMPLETE, null)) {
                // If the download id extra is missing, the id becomes 0.
                val requestId = intent?.extras?.getLong(DownloadManager.EXTRA_DOWNLOAD_ID) ?: 0L

                // Failure is checked only for ids this instance enqueued. On a failure, cleanUp
                // also removes the downloads still pending.
                if (downloadManagerRequestIds.contains(requestId) && isDownloadFailed(requestId)) {
                    Log.error("downloadManagerDownloadCompleteReceiver(): Download did not succeed, DM Id={}", requestId)
                    listener.onBinaryDownloadError(binaryTags, TransportError(this@CabApiBinaryDownloader.context, RuntimeException("Download did not succeed")), batchRequestInProgress)
                    cleanUp()
                    return
                }

                downloadManagerRequestIds.remove(requestId)
                ++downloadCompleteActualCount

                Log.debug("downloadManagerDownloadCompleteReceiver(): $downloadCompleteActualCount")

                if (downloadCompleteActualCount == downloadCompleteExpectedCount) {
                    // No callback fires per file. Only the final completion is reported, with the
                    // last tag, for example binaryTags[2] when 3 are expected.
                    listener.onBinaryDownloadComplete(binaryTags[downloadCompleteActualCount -1], batchRequestInProgress)
                    requestInProgress = false

                    if (batchRequestInProgress) {
                        Log.debug("downloadManagerDownloadCompleteReceiver(): All files complete")

                        batchRequestInProgress = false
                        listener.onBinaryBatchDownloadComplete()
                    }
                }
            }
        }
    }

    /**
     * Each callback receives the batch flag, which tells the receiver whether the event belongs to
     * a batch or to a single request.
     */
    interface Listener {
        fun onBinaryBatchDownloadComplete()
        fun onBinaryDownloadComplete(binaryTag: BinaryTag, batchRequestInProgress: Boolean)
        fun onBinaryDownloadError(binaryTags: List<BinaryTag>, error: TransportError, batchRequestInProgress: Boolean)
        fun onExternalBinaryDownloadNeeded(url: String)
    }

    /**
     * The file lands in the public Downloads directory under fileName with a visible notification.
     * Any network, including roaming and metered ones, is allowed, with no charging or idle
     * constraint. Returns the DownloadManager id, or 0 when no manager is available.
     */
    private fun createDownloadManagerRequest(url: String, fileName: String) : Long {
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)

        request.setTitle(fileName)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setAllowedOverRoaming(true)
        request.setAllowedOverMetered(true)
        request.setRequiresCharging(false)
        request.setRequiresDeviceIdle(false)

        // cleanUp unregisters the receiver and clears the manager, so the first enqueue of every
        // new batch registers the receiver again.
        if (downloadmanager == null) {
            downloadmanager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            context.registerReceiver(downloadManagerDownloadCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }

        return downloadmanager?.enqueue(request) ?: 0
    }

    private fun isDownloadFailed(requestId: Long): Boolean {
        // Without a manager, the download is treated as failed.
        val cursor = downloadmanager?.query(DownloadManager.Query().setFilterById(requestId)) ?: return true
        cursor.use {
            // A cancelled download has no row left; a failed one ends in STATUS_FAILED.
            return !it.moveToFirst() || it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED
        }
    }

    /**
     * Returns an empty string for data types other than 0 and 1, such as the attachment type 2.
     * Callers treat an empty path as having no storage location.
     */
    private fun getBinaryPath(binaryTag: BinaryTag) : String {
        var path = ""

        // Binary data type 0 is an image, 1 is audio
        if (binaryTag.ffbd.binaryDataType == 0) {
            path = Utilities.getImagePath(context, binaryTag.getFormHeaderId(), binaryTag.ffbd.id, true, true)
        } else if (binaryTag.ffbd.binaryDataType == 1) {
            path = Utilities.getAudioPath(context, binaryTag.getFormHeaderId(), binaryTag.ffbd.id, true, true)
        }
        return path
    }

    /**
     * Looks up the tag for each URL by binary id, so the tag can be null when no id matches, then
     * fetches the URL by downloadMethod. For DownloadManager it returns false at the first tag
     * without a file name, and downloads enqueued before that stay in the id list.
     */
    private fun requestBinaryData(binaryDataUrlResponse: BinaryDataUrlResponse): Boolean {
        if (binaryDataUrlResponse.size > 0) {
            for (r in binaryDataUrlResponse) {
                Log.debug("requestBinaryData(): binaryDataUrlResponseItem={}", r)

                val binaryTag = binaryTags.firstOrNull { it.ffbd.id == r.binaryId }
                when (downloadMethod) {
                    // The payload comes back through binaryRequestListener.onRequestSuccess, which
                    // saves it and advances the counter.
                    DOWNLOAD_HANDSET_API -> TransportManager.getInstance().cabApiClient.getFormBinary(r.originalUrl, tag, binaryTag, binaryRequestListener)
                    DOWNLOAD_MANAGER -> {
                        val fileName = binaryTag?.ffbd?.fileName
                        if (fileName != null && fileName.isNotEmpty()) {
                            val dmId = createDownloadManagerRequest(r.originalUrl, fileName)
                            downloadManagerRequestIds.add(dmId)

                            Log.debug("requestBinaryData(): DM Id={}", dmId)
                        } else {
                            Log.error("requestBinaryData(): File name is empty in binaryTag: {}", binaryTag)
                            return false
                        }
                    }
                    DOWNLOAD_EXTERNAL -> {
                        // From here the caller owns the download, so this class counts no
                        // completion for it.
                        requestInProgress = false
                        listener.onExternalBinaryDownloadNeeded(r.originalUrl)
                    }
                }
            }
        } else {
            Log.error("requestBinaryData(): binaryDataUrlResponseItem has no items")
            return false
        }
        return true
    }

    private fun requestBinaryDataUrls(binaryTags: List<BinaryTag>) {
        Log.debug("requestBinaryDataUrl(): {}", binaryTags)

        // Every tag is assumed to share the first tag's module type. The entry points never pass
        // an empty list, which would throw here.
        val binaryModuleType = binaryTags[0].getBinaryModuleType()

        // Group binary tags by the binary data type (image, attachment etc), one URL request per group
        val binaryTagGroups = binaryTags.groupBy { it.ffbd.binaryDataType }

        for ((binaryDataType, binaryTagList) in binaryTagGroups) {
            // Collects the field ids of one group. For example, tags of types 0, 0 and 1 give two
            // URL requests, one carrying two ids and one carrying one.
            val fieldsGuids = binaryTagList.fold(ArrayList<String>()) { l, e -> l.add(e.ffbd.id); l }

            TransportManager.getInstance().cabApiClient.getFormBinaryUrl(formHeaderId, formCreatedUtc, fieldsGuids, binaryDataType, tag, binaryRequestListener, binaryModuleType)
        }
    }

    /**
     * Copies the payload in 1024-byte chunks through the cipher stream from EncryptDecryptFactory,
     * so the file is stored encrypted. For images, a thumbnail is also made from the plain bytes
     * using the same crypt object.
     */
    private fun saveBinaryData(response: FormBinaryResponse) {
        val binaryPath = getBinaryPath(response.binaryTag)

        // An empty path means the binary data type has no storage location
        if (binaryPath.isNotEmpty()) {
            Log.debug("saveBinaryData(): {}, path={}", response.binaryTag, binaryPath)

            val cryptObj = EncryptDecryptFactory.create()

            FileOutputStream(binaryPath).use { fos -> cryptObj.getCipherOutputStream(fos).use { cipherOutputStream ->
                ByteArrayInputStream(response.binaryData).use { inputStream ->
                    val bytes = ByteArray(1024)
                    var length: Int

                    while (inputStream.read(bytes).also { length = it } != -1) {
                        cipherOutputStream.write(bytes, 0, length)
                    }
                }
            } }

            if (response.binaryTag.ffbd.binaryDataType == 0) {
                Utilities.createAndSaveThumbnail(response.binaryData, File(binaryPath), cryptObj, true)
            }
        } else {
            Log.error("saveBinaryData(): Cannot determine binary path, {}", response.binaryTag)
        }
    }

    /**
     * Can be called repeatedly: unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is caught. Only DownloadManager downloads that have not yet
     * completed are still listed and get removed.
     */
    fun cleanUp() {
        Log.debug("cleanUp(): Enter")

        TransportManager.getInstance().cancelRequest(tag)

        try {
            context.unregisterReceiver(downloadManagerDownloadCompleteReceiver)
        } catch (e: IllegalArgumentException) {
            Log.debug("cleanUp(): Download broadcast receiver not registered")
        }

        downloadmanager?.let {
            for (dmId in downloadManagerRequestIds) {
                it.remove(dmId)
                Log.debug("cleanUp(): Removed DM Id={}", dmId)
            }
        }

        downloadManagerRequestIds.clear()
        downloadmanager = null
        requestInProgress = false
        batchRequestInProgress = false
        downloadCompleteExpectedCount = 0
        downloadCompleteActualCount = 0

        binaryTags.clear()
    }

    /**
     * Sets up one attachment, forced to data type 2 with an expected count of 1. It uses the
     * external method, so the URL goes to onExternalBinaryDownloadNeeded instead of being
     * downloaded here. The synchronized block makes the check and set of the flags atomic against
     * the other entry points.
     */
    fun requestAttachmentBinary(formFieldData: FormFieldData, binaryModuleType: IDataAccess.BinaryModuleType) : Boolean {
        Log.debug("requestAttachmentBinary(): {}", formFieldData)

        synchronized(this) {
            if (requestInProgress || batchRequestInProgress) {
                Log.debug("requestAttachmentBinary(): Request is already in progress")
                return false
            }

            requestInProgress = true
            val binaryTag = BinaryTag()
            binaryTag.setBinaryModuleType(binaryModuleType)
            // The field value must be FormFieldBinaryData, or the cast throws. The data type is
            // written onto that same object.
            binaryTag.ffbd = formFieldData.value as FormFieldBinaryData
            binaryTag.ffbd.binaryDataType = 2 // Attachment

            binaryTags.clear()
            binaryTags.add(binaryTag)
            downloadCompleteExpectedCount = 1
            downloadCompleteActualCount = 0
            downloadMethod = DOWNLOAD_EXTERNAL

            requestBinaryDataUrls(binaryTags)
        }
        return true
    }

    /**
     * Downloads attachments through DownloadManager. An empty list returns false and changes no
     * state.
     */
    fun requestAttachmentBinaryBatchDownload(formFieldDataList: List<FormFieldData>, binaryModuleType: IDataAccess.BinaryModuleType): Boolean {
        Log.debug("requestAttachmentBatchDownload(): {}", formFieldDataList)

        synchronized(this) {
            if (batchRequestInProgress || requestInProgress) {
                Log.debug("requestAttachmentBinaryBatchDownload(): Request is already in progress")
                return false
            }

            if (formFieldDataList.isEmpty()) {
                Log.debug("requestAttachmentBinaryBatchDownload(): Nothing to download")
                return false
            }

            batchRequestInProgress = true
            binaryTags.clear()

            for(formFieldData in formFieldDataList) {
                val binaryTag = BinaryTag()
                binaryTag.setBinaryModuleType(binaryModuleType)
                binaryTag.ffbd = formFieldData.value as FormFieldBinaryData
                binaryTag.ffbd.binaryDataType = 2 // Attachment

                binaryTags.add(binaryTag)
            }

            downloadCompleteExpectedCount = formFieldDataList.size
            downloadCompleteActualCount = 0
            // Clears ids left from an earlier batch before new ones are enqueued.
            downloadManagerRequestIds.clear()
            downloadMethod = DOWNLOAD_MANAGER

            requestBinaryDataUrls(binaryTags)
        }
        return true
    }

    /**
     * Fetches one image or audio binary through the API client and stores it encrypted by
     * saveBinaryData.
     */
    fun requestBinary(binaryTag: BinaryTag): Boolean {
        Log.debug("requestBinary(): {}", binaryTag)

        synchronized(this) {
            if (requestInProgress || batchRequestInProgress) {
                Log.debug("requestBinary(): Request is already in progress")
                return false
            }

            requestInProgress = true

            binaryTags.clear()
            binaryTags.add(binaryTag)
            downloadCompleteExpectedCount = 1
            downloadCompleteActualCount = 0
            downloadMethod = DOWNLOAD_HANDSET_API

            requestBinaryDataUrls(binaryTags)
        }
        return true
    }

    /**
     * Removes tags whose file already exists from the caller's own list before copying it. The
     * expected count uses the filtered size, so 5 tags with 2 already on disk expect 3. If every
     * file exists, it returns false and requests nothing.
     */
    fun requestBinaryBatchDownload(binaryTags: MutableList<BinaryTag>): Boolean {
        Log.debug("requestBinaryBatchDownload(): {}", binaryTags)

        synchronized(this) {
            if (batchRequestInProgress || requestInProgress) {
                Log.debug("requestBinaryBatchDownload(): Request is already in progress")
                return false
            }

            // Don't download binaries that already exist on the device
            binaryTags.removeAll {
                val binaryPath = getBinaryPath(it)

                if (File(binaryPath).exists()) {
                    Log.debug("requestBinaryBatchDownload(): {} exists - won't download", binaryPath)
                    return@removeAll true
                }
                false
            }

            if (binaryTags.size == 0) {
                Log.debug("requestBinaryBatchDownload(): Nothing to download")
                return false
            }

            batchRequestInProgress = true

            this.binaryTags.clear()
            this.binaryTags.addAll(binaryTags)
            downloadCompleteExpectedCount = binaryTags.size
            downloadCompleteActualCount = 0
            downloadMethod = DOWNLOAD_HANDSET_API

            requestBinaryDataUrls(binaryTags)
        }
        return true
    }

    companion object {
        private val Log = LoggerFactory.getLogger(CabApiBinaryDownloader::class.java)
        /**
         * These are the values stored in downloadMethod, which requestBinaryData switches on.
         */
        const val DOWNLOAD_HANDSET_API = 0
        const val DOWNLOAD_MANAGER = 1
        const val DOWNLOAD_EXTERNAL = 2
    }
}
