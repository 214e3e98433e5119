/*
 * Hosts the form routing transfer screen: a list fragment of transfers and, on selection, a form
 * pager fragment. The pager replaces the list in the same container and is popped off the back
 * stack after a save, a send or a confirmed exit. The list calls back through the listener
 * interfaces, and most actions change transfer state through IDataAccess, then find the list by
 * tag to refresh it. A local UPDATE_TRANSFER_FORMS receiver is live only between onResume and
 * onPause, and onStop broadcasts a badge update. Static helpers post a submission-failure
 * notification aimed at this screen and show a dialog for a pushed transfer.
 */
package com.sollaren.customappbuilder.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.location.LocationMgr
import com.sollaren.customappbuilder.main.Broadcast
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.FormData
import com.sollaren.customappbuilder.models.Module
import com.sollaren.customappbuilder.models.ModuleType
import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferFormInfo
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment
import com.sollaren.customappbuilder.ui.fragment.TransferListFragment
import com.sollaren.customappbuilder.ui.fragment.TransferPushDialogFragment
import com.sollaren.customappbuilder.utilities.NotificationMgr
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R

import com.microsoft.appcenter.crashes.Crashes

class TransferActivity : BaseActionBarActivity(), TransferActivityListener, AlertDialogFragment.Listener,
    ConfirmDialogFragment.Listener {

    companion object {
        const val DIALOG_ID_FORM_EXIT = 1

        const val REMOVED_TRANSFER_SELECTED = 1

        const val SUBMISSION_FAILURE = "submission_failure"
        const val FORM_HEADER_ID = "form_header_id"


        @JvmStatic
        fun createTransferSubmissionFailedNotification(context: Context, moduleId: Long) {

            // FLAG_ACTIVITY_NEW_TASK lets the intent start this activity outside an existing task.
            // onCreate passes the SUBMISSION_FAILURE extra on to the new list fragment.
            val intent = Intent(MainApp.getAppContext(), TransferActivity::class.java).apply {
                DataAccess.getInstance().getModule(moduleId)
                putExtra(SUBMISSION_FAILURE, true)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            NotificationMgr.createNotification(
                context,
                1008,
                context.getString(R.string.transfer_submission_failure_notification1),
                context.getString(R.string.transfer_submission_failure_notification2),
                null,
                true,
                false,
                false,
                -1L,
                true,
                "cab_high_importance_channel",
                intent
            )

            // When the location service is running, its tracking notification is also pointed at
            // this screen with the same failure flag.
            val app = MainApp.getInstance()
            val locSvc = app.locationService
            if (locSvc != null) {
                Log.debug("Mapping GPS tracking notification to transfer screen")
                val data = Bundle().apply {
                    putBoolean(SUBMISSION_FAILURE, true)
                }
                locSvc.enableTransferScreenNotification(data)
            }
        }

        @JvmStatic
        fun handlePushReceived(fragmentManager: FragmentManager, pushInfo: Any) {
            // Throws ClassCastException unless pushInfo is a TransferFormInfo.
            val transferFormInfo = pushInfo as TransferFormInfo
            Log.debug("TransferActivity.handlePushReceived(): {}", transferFormInfo.toString())
            val fragment = TransferPushDialogFragment.newInstance(transferFormInfo)
            // Any dialog already shown under the same tag is removed in the same transaction, so
            // at most one push dialog is shown. commitNow applies the change before returning.
            val frag = fragmentManager.findFragmentByTag(PushReceivedBroadcastReceiver.TAG)
            val transaction = fragmentManager.beginTransaction()
            if (frag != null) transaction.remove(frag)
            transaction.add(fragment, PushReceivedBroadcastReceiver.TAG)
            transaction.commitNow()
        }
    }


    private val da: IDataAccess = DataAccess.getInstance()

    /**
     * Form routing module looked up in onCreate. Its name titles the screen and each opened form,
     * and the module is passed along on submit.
     */
    private var module: Module? = null

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS", null)) {
                return
            }
            Log.debug("TransferActivity.onReceive(): {}", Utilities.bundle2string(intent.extras))

            // Only the presence of the SUBMISSION_FAILURE key matters, not its value; a missing
            // extras bundle counts as false.
            updateTransferListFragment(intent.extras?.containsKey(SUBMISSION_FAILURE) ?: false)
        }
    }


    /**
     * commit() is asynchronous, so the new instance is returned for onCreate to use before the
     * transaction has run.
     */
    private fun addListFragment(submissionFailure: Boolean): TransferListFragment {
        Log.debug("TransferActivity.addListFragment()")
        val fragment = TransferListFragment.newInstance(submissionFailure)
        val transaction = fragmentManager.beginTransaction()
        // updateTransferListFragment and onCreate use this same tag string to find the list, so
        // all three must match.
        transaction.replace(R.id.transferFragmentContainer, fragment, "com.sollaren.customappbuilder.ui.fragment.TransfersListFragment")
        transaction.commit()
        return fragment
    }

    private fun getTransferFormFragment(): FormPagerFragment? {
        val fragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment")
        return fragment as FormPagerFragment?
    }

    /**
     * Replacing the list and adding to the back stack lets popBackStack in the save, send and exit
     * paths bring the list back.
     */
    private fun showTransferFormFragment(formHeaderId: Long, syncStatus: SyncStatusType): FormPagerFragment {
        Log.debug(
            "TransferActivity.showTransferFormFragment(): formHeaderId={}, syncStatus={},",
            formHeaderId, syncStatus
        )
        val fragment = FormPagerFragment.newInstance(module?.name, formHeaderId, syncStatus)
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.transferFragmentContainer, fragment, "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment")
            .addToBackStack(null)
        transaction.commit()
        return fragment
    }

    /**
     * Does nothing when no fragment carries the list tag.
     */
    private fun updateTransferListFragment(submissionFailure: Boolean = false) {
        Log.debug(
            "TransferActivity.updateTransferListFragment(): submissionFailure={}",
            submissionFailure
        )
        val fragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.TransfersListFragment")
        if (fragment != null) {
            (fragment as TransferListFragment).updateTransfers(submissionFailure)
        }
    }


    /**
     * Only REMOVED_TRANSFER_SELECTED is handled. Here data is the formHeaderId passed by
     * onRemovedTransferSelected, so dismissing that alert marks the transfer deleted and refreshes
     * the list; data2 is not read.
     */
    override fun dialogDismissed(id: Int, data: Long, data2: Long) {
        when (id) {
            REMOVED_TRANSFER_SELECTED -> {
                Log.debug("TransferActivity.dialogDismissed(): Remove transfer")
                da.markTransferFormDeleted(data, true)
                updateTransferListFragment()
            }
        }
    }

    override fun dialogNegative(id: Int, tag: Any) {}

    override fun dialogPositive(id: Int, data: Any) {
        when (id) {
            // This confirmation is raised by onBackPressed while a form is open. On confirm, the
            // form is cancelled, the list is restored and the exit is recorded.
            DIALOG_ID_FORM_EXIT -> {
                Log.debug("TransferActivity.dialogPositive(): Form exit")
                val formPagerFragment = formPagerFragment
                formPagerFragment?.cancelForm()
                fragmentManager.popBackStack()
                Analytics.transferExit()
            }
        }
    }

    override fun fragmentAbort() {
        finish()
    }

    /**
     * Order matters: the form pager gets the first chance to consume the press. If it does not, an
     * open form asks for confirmation, and only with no form open does the activity close.
     */
    public override fun onBackPressed() {
        Log.debug("TransferActivity.onBackPressed()")
        if (FormPagerFragment.handleBackPress(fragmentManager)) {
            return
        }
        val fragment = getTransferFormFragment()
        if (fragment != null) {
            showConfirmDialogFragment(DIALOG_ID_FORM_EXIT, R.string.form_exit_dialog, 0)
            return
        }
        super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("TransferActivity.onCreate()")
        setContentView(R.layout.activity_transfers)

        // Without a login, or while a logout is in progress, the user is sent back to MainActivity
        // with CLEAR_TOP. This activity then finishes before any fragment is added.
        if (!da.isLoggedIn || da.isLoggingOut) {
            Log.error("TransferActivity.onCreate(): Can't display transfer screen - not logged in or logging out in progress")
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
            finish()
            return
        }

        Utilities.setTheme(this)

        module = da.getModule(ModuleType.FormRouting)
        Utilities.setTitle(this, module?.name)

        // After recreation the fragment manager still holds the list, so the list is not added
        // again and the help dialog is not repeated.
        var frag = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.TransfersListFragment")
        var showInfoDialog = false
        if (frag == null) {
            Log.debug("TransferActivity.onCreate(): List fragment not found")
            frag = addListFragment(intent.hasExtra(SUBMISSION_FAILURE))
            showInfoDialog = true
        }

        if (intent.hasExtra(FORM_HEADER_ID)) {
            // The extra is removed after reading, so a recreation that reuses this intent does not
            // open the form a second time. The transfer is marked read and then opened as
            // SyncStatusType.New.
            val formHeaderId = intent.getLongExtra(FORM_HEADER_ID, -1)
            Log.debug("TransferActivity.onCreate(): formHeaderId={}", formHeaderId)
            intent.removeExtra(FORM_HEADER_ID)
            da.markTransferFormRead(formHeaderId)
            showTransferFormFragment(formHeaderId, SyncStatusType.New)
        } else if (showInfoDialog) {
            Log.debug("TransferActivity.onCreate(): Showing help screen")
            (frag as TransferListFragment)
                .showInfoDialog(da, this, false)
        }
    }

    /**
     * Only refreshes the list. The new intent is not stored with setIntent, and a FORM_HEADER_ID
     * in it is not acted on.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val data = intent.extras
        updateTransferListFragment(data?.containsKey(SUBMISSION_FAILURE) ?: false)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation goes through onBackPressed, so it gets the same form-exit
            // confirmation.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.transferSubmissionHistoryMenuItem -> {
                val intent = Intent(this, SubmissionHistoryActivity::class.java).apply {
                    putExtra("module_type", ModuleType.FormRouting.name)
                }
                startActivity(intent)
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    public override fun onPause() {
        super.onPause()

        Log.debug("TransferActivity.onPause()")
        // Paired with the registration in onResume, so list refreshes arrive only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    public override fun onStop() {
        super.onStop()

        // Sent on each stop, so badges elsewhere reflect the reads and deletions made here.
        Broadcast.send(this, "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE")
    }

    override fun onRemovedTransferSelected(formHeaderId: Long) {
        Log.debug(
            "TransferActivity.onRemovedTransferSelected(): formHeaderId={}",
            formHeaderId
        )
        // Deletion waits for dialogDismissed, which receives formHeaderId as its data.
        showAlertDialogFragment(REMOVED_TRANSFER_SELECTED, R.string.transfer_removed, formHeaderId)
    }

    public override fun onResume() {
        super.onResume()
        Log.debug("TransferActivity.onResume()")
        val intentFilter = IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onSaveFormDraft(formData: FormData, data: Any?) {
        Log.debug("TransferActivity.onSaveFormDraft(): formHeaderId={}", formData.formHeaderId)
        // Pops back to the list after saving, then refreshes it so the draft's state shows.
        da.saveFormData("", formData, true)

        fragmentManager.popBackStack()
        updateTransferListFragment()
    }

    override fun onSendForm(form: Form, formData: FormData, data: Any?) {
        try {
            Log.debug(
                "TransferActivity.onSendForm(): formHeaderId={}",
                formData.formHeaderId
            )

            // Add model properties to the form.
            formData.submitted =
                CustomDateTime()
            formData.submittedAt = LocationMgr.getLastKnownModelLocation(this)

            // An exception from submitFormData skips the pop and refresh below. The form stays
            // open while the message is shown, logged and reported to Crashes.
            da.submitFormData(this, module, form, formData)

            fragmentManager.popBackStack()
            updateTransferListFragment()

            // The toast wording depends on whether the form carried a payment.
            val messageId =
                if (formData.hasPayment())
                    R.string.payment_successful_form_submitted
                else
                    R.string.form_submitted
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Utilities.showMessage(MainApp.getAppContext(), e.message)
            Log.error("onSendForm: ", e)
            Crashes.trackError(e)
        }
    }

    override fun onSignatureActivityVisibilityChange(visible: Boolean) {
        setSignatureActivityVisible(visible)
    }

    override fun onTransferSelected(formHeaderId: Long, syncStatus: SyncStatusType) {
        Log.debug(
            "TransferActivity.onTransferSelected(): formHeaderId={}",
            formHeaderId
        )
        showTransferFormFragment(formHeaderId, syncStatus)
    }

    override fun onTransportError() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Marks the transfer read and refreshes the list without opening the form.
     */
    override fun onUnreadTransferSelected(formHeaderId: Long) {
        Log.debug(
            "TransferActivity.onUnreadTransferSelected(): formHeaderId={}",
            formHeaderId
        )
        da.markTransferFormRead(formHeaderId)
        updateTransferListFragment()
    }


    /**
     * Non-null cast: read this only while the form pager is attached, as when confirming a form
     * exit. getTransferFormFragment is the nullable lookup.
     */
    private val formPagerFragment: FormPagerFragment
        get() {
            val fragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.FormPagerFragment")
            return fragment as FormPagerFragment
        }
}
