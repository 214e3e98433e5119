package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.BinaryTag
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.transport.CabApiBinaryDownloader
import com.sollaren.customappbuilder.transport.TransportError
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import org.slf4j.LoggerFactory
import javax.inject.Inject

/**
 * Downloads the attachments of one form, order or transfer record through
 * CabApiBinaryDownloader. One attachment is not fetched by the app: its URL is handed to the
 * screen (EXTERNAL_BINARY_DOWNLOADED_NEEDED, then getDownloadUrl()). "Download all" hands every
 * attachment to the system DownloadManager (BINARY_BATCH_DOWNLOAD_STARTED, then
 * BINARY_BATCH_DOWNLOAD_COMPLETE). A request made while another runs is dropped.
 *
 * Each status is delivered once, in order; statuses that arrive while the screen is not
 * collecting wait until it collects again, so a URL is never opened twice. Leaving the screen
 * for good cancels what is still running.
 */
@HiltViewModel
class AttachmentsListActivityViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dataAccess: IDataAccess
) : ViewModel(), CabApiBinaryDownloader.Listener {

    enum class Status {
        IDLE,
        SHOW_PROGRESS_DIALOG,
        BINARY_DOWNLOAD_COMPLETE,
        BINARY_BATCH_DOWNLOAD_STARTED,
        BINARY_BATCH_DOWNLOAD_COMPLETE,
        EXTERNAL_BINARY_DOWNLOADED_NEEDED,
        ERROR
    }

    private val statusChannel = Channel<Status>(Channel.UNLIMITED)
    val status: Flow<Status> = statusChannel.receiveAsFlow()

    private var downloader: CabApiBinaryDownloader? = null
    private var binaryModuleType: IDataAccess.BinaryModuleType = IDataAccess.BinaryModuleType.None
    private var downloadUrl: String = ""

    /**
     * Only the first call has an effect; a recreated screen keeps the running downloader.
     */
    fun initialize(entityId: Long, formCreatedUtc: CustomDateTime, binaryModuleType: IDataAccess.BinaryModuleType) {
        if (downloader == null) {
            this.binaryModuleType = binaryModuleType
            downloader = CabApiBinaryDownloader(context, TAG, entityId, formCreatedUtc, this)
        }
    }

    fun downloadAttachment(formFieldData: FormFieldData) {
        if (downloader?.requestAttachmentBinary(formFieldData, binaryModuleType) == true) {
            statusChannel.trySend(Status.SHOW_PROGRESS_DIALOG)
        }
    }

    fun downloadAllAttachments(formFieldDataList: ArrayList<FormFieldData>) {
        if (downloader?.requestAttachmentBinaryBatchDownload(formFieldDataList, binaryModuleType) == true) {
            statusChannel.trySend(Status.BINARY_BATCH_DOWNLOAD_STARTED)
        }
    }

    fun cancelDownload() {
        Log.debug("cancelDownload()")
        downloader?.cleanUp()
    }

    /**
     * The URL of the last attachment to be opened outside the app.
     */
    fun getDownloadUrl(): String = downloadUrl

    override fun onExternalBinaryDownloadNeeded(url: String) {
        downloadUrl = url
        statusChannel.trySend(Status.EXTERNAL_BINARY_DOWNLOADED_NEEDED)
    }

    override fun onBinaryDownloadComplete(binaryTag: BinaryTag, batchRequestInProgress: Boolean) {
        // In a batch only the end of the whole batch is reported.
        if (!batchRequestInProgress) {
            statusChannel.trySend(Status.BINARY_DOWNLOAD_COMPLETE)
        }
    }

    override fun onBinaryBatchDownloadComplete() {
        statusChannel.trySend(Status.BINARY_BATCH_DOWNLOAD_COMPLETE)
    }

    override fun onBinaryDownloadError(binaryTags: List<BinaryTag>, error: TransportError, batchRequestInProgress: Boolean) {
        Log.error("onBinaryDownloadError(): {}", error.toErrorString())
        if (error.isUnauthroizedOrForbiddenOrGone()) {
            // 401, 403 or 410: saved so the user is logged out
            dataAccess.saveLoginError(error)
        }
        statusChannel.trySend(Status.ERROR)
    }

    override fun onCleared() {
        downloader?.cleanUp()
        statusChannel.close()
        super.onCleared()
    }

    companion object {
        private val Log = LoggerFactory.getLogger(AttachmentsListActivityViewModel::class.java)
        private const val TAG = "com.sollaren.customappbuilder.ui.viewmodel.AttachmentsListActivityViewModel"
    }
}
