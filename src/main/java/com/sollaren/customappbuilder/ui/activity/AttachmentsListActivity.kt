/*
 * Shows a form's attachments and lets the user download one or all of them.
 * showAttachmentsListScreen turns the attachment list into JSON, encrypts it as a Base64 string
 * and starts the activity with it, along with the entity id, the creation time and the module
 * type. onCreate reverses those steps to fill the adapter and then hands the other extras to the
 * view model. Downloads go through the view model, and the activity collects its status flow while
 * started, turning each status into a progress dialog, a custom tab, the download viewer or a
 * snackbar. Launching the screen and each download first check for a network connection.
 */
package com.sollaren.customappbuilder.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.ui.adapter.AttachmentsListAdapter
import com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment
import com.sollaren.customappbuilder.ui.viewmodel.AttachmentsListActivityViewModel
import com.sollaren.customappbuilder.utilities.ExtAppsManager
import com.sollaren.customappbuilder.utilities.NetworkMonitor
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.AndroidEntryPoint
import app.ui.binding.ActivityAttachmentsListBinding
import kotlinx.coroutines.launch
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * Hilt generates Hilt_AttachmentsListActivity on top of BaseActionBarActivity, so the base-class
 * behaviour and injection both come through that superclass.
 */
@AndroidEntryPoint(BaseActionBarActivity::class)
class AttachmentsListActivity() : Hilt_AttachmentsListActivity(), NavigationBarView.OnItemSelectedListener, ISaveWork {

    private lateinit var binding: ActivityAttachmentsListBinding
    /**
     * viewModels() scopes the view model to this activity, so it and its status survive
     * configuration changes.
     */
    private val viewModel: AttachmentsListActivityViewModel by viewModels()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): Enter")

        binding = ActivityAttachmentsListBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())

        Utilities.setTheme(this)

        val attachmentList = binding.attachmentsList
        // This promises that item changes never resize the RecyclerView itself, which lets it skip
        // relayout on updates.
        attachmentList.setHasFixedSize(true)
        attachmentList.setLayoutManager(LinearLayoutManager(this))
        val decoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable =
            ContextCompat.getDrawable(this, R.drawable.list_row_divider)
        // getDrawable can return null, and in that case the decoration keeps its default divider.
        if (drawable != null) {
            decoration.setDrawable(drawable)
        }
        attachmentList.addItemDecoration(decoration)

        val intent = getIntent()

        try {
            val encryptedFormFieldData = intent.getStringExtra(FORM_FIELD_DATA)
            // With no extra, no adapter is set and the download-all button gets no listener, but
            // the view model below is still initialized.
            if (encryptedFormFieldData != null) {
                val decrypter = EncryptDecryptFactory.create()
                val formFieldDataString = decrypter.decryptFromBase64String(encryptedFormFieldData)

                // The anonymous TypeToken keeps the generic ArrayList<FormFieldData> type that
                // erasure would otherwise hide from Gson.
                val listOfFormFieldDataType = object : TypeToken<ArrayList<FormFieldData>>() {}.type
                // Uses the same Gson setup (flag true) as showAttachmentsListScreen so the JSON
                // round trip matches.
                val formFieldDataList = FormFieldData.getFormFieldDataGson(true)
                    .fromJson<ArrayList<FormFieldData>>(formFieldDataString, listOfFormFieldDataType)

                binding.attachmentsCount.text =
                    getString(R.string.attachments_count, formFieldDataList.size)

                val attachmentsListAdapter =
                    AttachmentsListAdapter(
                        this@AttachmentsListActivity,
                        formFieldDataList
                    ) { formFieldData: FormFieldData -> attachmentSelected(formFieldData) }
                attachmentList.adapter = attachmentsListAdapter

                // The button downloads the full list decoded here, not whatever the adapter
                // currently shows.
                binding.downloadAllButton.setOnClickListener { _: View -> downloadAllAttachments(formFieldDataList) }
            }
        } catch (exceptionInfo: Exception) {
            // Only failures from decryption, bad Base64 or arguments, and IO close the screen with
            // a message, and anything else is rethrown. finish() does not return from onCreate, so
            // the code below still runs.
            if (exceptionInfo is GeneralSecurityException || exceptionInfo is IllegalArgumentException || exceptionInfo is IOException) {
                Utilities.showMessage(this, exceptionInfo.message)
                Log.error("onCreate(): ", exceptionInfo)
                finish()
            } else {
                throw exceptionInfo
            }
        }

        // A missing ENTITY_ID becomes 0, but the other two extras are forced non-null and sit
        // outside the try. A missing extra throws here, and valueOf throws for an unknown enum
        // name.
        viewModel.initialize(
            intent.getLongExtra(ENTITY_ID, 0),
            CustomDateTime.parse(intent.getStringExtra(FORM_CREATED_UTC)!!),
            IDataAccess.BinaryModuleType.valueOf(intent.getStringExtra(BINARY_MODULE_TYPE)!!)
        )

        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarts on start, so statuses
            // are not handled while it is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.status.collect { status -> handleStatus(status) }
            }
        }

        binding.bottomNavigation.setOnItemSelectedListener(this)
    }

    @VisibleForTesting
    internal fun handleStatus(status: AttachmentsListActivityViewModel.Status?) {
        // IDLE leaves any open dialog alone, while every other status dismisses it first, so
        // completion and error both close the spinner.
        if (status != AttachmentsListActivityViewModel.Status.IDLE) {
            closeProgressDialog()
        }
        when (status) {
            AttachmentsListActivityViewModel.Status.IDLE,
            AttachmentsListActivityViewModel.Status.BINARY_DOWNLOAD_COMPLETE,
            -> {
            }

            AttachmentsListActivityViewModel.Status.SHOW_PROGRESS_DIALOG,
            AttachmentsListActivityViewModel.Status.BINARY_BATCH_DOWNLOAD_STARTED,
            -> showProgressDialog()


            // The view model supplies the URL, which opens in a custom tab instead of being
            // downloaded in-app.
            AttachmentsListActivityViewModel.Status.EXTERNAL_BINARY_DOWNLOADED_NEEDED -> {
                val customTabsIntent = CustomTabsIntent.Builder()
                    .build()
                customTabsIntent.launchUrl(this, Uri.parse(viewModel.getDownloadUrl()))
            }

            // After a batch finishes, the user is sent to the download viewer.
            AttachmentsListActivityViewModel.Status.BINARY_BATCH_DOWNLOAD_COMPLETE -> ExtAppsManager.launchDownloadViewer(
                this
            )

            AttachmentsListActivityViewModel.Status.ERROR -> {
                Snackbar.make(
                    binding.getRoot(),
                    getString(R.string.attachment_download_error),
                    Snackbar.LENGTH_LONG
                )
                    .show()
            }

            else -> Log.error("handleStatus(): Invalid status")
        }
    }

    private fun showProgressDialog() {
        val fm = supportFragmentManager
        // A fixed tag makes repeated progress statuses reuse one dialog instead of stacking new
        // ones.
        if (fm.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment") == null) {
            val progressDialogFragment = ProgressDialogFragment.newInstance(-1, true)
            progressDialogFragment.show(fm, "com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment")
            // Cancelling dismisses the dialog and also tells the view model to stop the download.
            progressDialogFragment.setCancelListener(object : ProgressDialogFragment.CancelListener {
                override fun onCancel() {
                    closeProgressDialog()
                    viewModel.cancelDownload()
                }
            })
        }
    }

    private fun closeProgressDialog() {
        val fragment =
            supportFragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment") as DialogFragment?
        fragment?.dismiss()
    }

    override fun canSaveWork(): Boolean {
        // Always reports that this screen has no work to save.
        return false
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Only the close item is handled, and any other item returns false so the selection is not
        // consumed.
        return if (item.itemId == R.id.attachments_list_close_menu_item) {
            finish()
            true
        } else false
    }

    private fun attachmentSelected(fieldData: FormFieldData) {
        // When offline, the message is shown and nothing reaches the view model.
        if (checkNetworkConnection(this)) {
            viewModel.downloadAttachment(fieldData)
        }
    }

    private fun downloadAllAttachments(formFieldData: ArrayList<FormFieldData>) {
        if (checkNetworkConnection(this)) {
            viewModel.downloadAllAttachments(formFieldData)
        }
    }

    companion object {
        const val TAG: String = "com.sollaren.customappbuilder.ui.activity.AttachmentsListActivity"

        /**
         * These keys are shared by showAttachmentsListScreen and onCreate, so changing one side
         * breaks the other.
         */
        const val ENTITY_ID = "entity_id"
        const val FORM_CREATED_UTC = "form_created_utc"
        const val BINARY_MODULE_TYPE = "binary_module_type"
        const val FORM_FIELD_DATA = "form_field_data"

        /**
         * Shows the no-network message when offline and returns the state, so callers only need to
         * skip their work.
         */
        private fun checkNetworkConnection(context: Context): Boolean {
            val isConnected = NetworkMonitor.getInstance().isNetworkDataAvailable()
            if (!isConnected) {
                Utilities.showMessage(
                    context,
                    context.getString(R.string.attachments_no_network)
                )
            }
            return isConnected
        }

        @JvmStatic
        fun showAttachmentsListScreen(
            context: Context,
            entityHkey: Long,
            formCreatedUtc: CustomDateTime,
            binaryModuleType: IDataAccess.BinaryModuleType,
            formFieldDataList: ArrayList<FormFieldData>
        ) {
            // When offline, the activity is not started at all.
            if (!checkNetworkConnection(context)) {
                return
            }
            val formFieldDataString = FormFieldData.getFormFieldDataGson(true)
                .toJson(formFieldDataList)

            val encrypter = EncryptDecryptFactory.create()
            // The list travels encrypted, and onCreate decrypts it with a decrypter from the same
            // factory.
            val encryptedData = encrypter.encryptToBase64String(formFieldDataString)

            val popupIntent = Intent(context, AttachmentsListActivity::class.java)
            popupIntent.putExtra(ENTITY_ID, entityHkey)
            // Stored as an ISO string and parsed back with CustomDateTime.parse in onCreate.
            popupIntent.putExtra(FORM_CREATED_UTC, formCreatedUtc.toDateTimeISO())
            // Stored by enum name and restored with valueOf, so renaming a constant breaks any
            // intent already in flight.
            popupIntent.putExtra(BINARY_MODULE_TYPE, binaryModuleType.name)
            popupIntent.putExtra(FORM_FIELD_DATA, encryptedData)

            context.startActivity(popupIntent)
        }
    }
}
