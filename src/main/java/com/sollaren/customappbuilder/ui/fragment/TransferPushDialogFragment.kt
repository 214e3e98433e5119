/*
 * Shows a dialog that cannot be cancelled and reports how many forms were newly transferred and
 * how many were removed, using a TransferFormInfo passed in through the arguments. When
 * newInstance builds the dialog, it decides whether only an OK button will appear, based on
 * whether any visible screen cannot save work. Deep links are switched off in onCreate and
 * switched back on in onDestroy, so they stay blocked for the whole life of the fragment. The view
 * button may first broadcast a save-work request. It then finishes the visible activity unless
 * that activity is MainActivity, and opens TransferActivity.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.ui.binding.DialogTransferPushBinding
import com.sollaren.customappbuilder.main.Broadcast
import com.sollaren.customappbuilder.models.TransferFormInfo
import com.sollaren.customappbuilder.ui.activity.MainActivity
import com.sollaren.customappbuilder.ui.activity.TransferActivity
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor
import com.sollaren.customappbuilder.utilities.DeepLinkManager
import com.att.workforcemanager.sec.R
import java.util.Locale

class TransferPushDialogFragment : BaseDialogFragment() {
    private var _binding : DialogTransferPushBinding? = null
    /**
     * Throws if read before onCreateView sets _binding or after onDestroy clears it.
     */
    private val binding : DialogTransferPushBinding
        get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches do not close the dialog, so only the two buttons can
        // dismiss it.
        isCancelable = false

        // Deep links stay disabled while this dialog is shown
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        _binding = DialogTransferPushBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()

        // This pairs with the DISABLE call in onCreate, so deep links stay blocked even when the
        // view is rebuilt.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW)
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val resources = requireContext().resources

        // Both values come from newInstance, and requireArguments throws if the fragment was
        // created without arguments.
        val formInfo = requireArguments().getSerializable(Companion.TRANSFER_FORM_INFO) as TransferFormInfo
        val showOkButton = requireArguments().getBoolean(SHOW_OK_BUTTON)

        val newLabel = binding.transferPushLabelNew
        val removedLabel = binding.transferPushLabelRemoved

        // A zero count hides its label; for example, newCount 3 and removedCount 0 shows only the
        // new label, formatted with 3. Locale.US fixes how the number is formatted.
        if (formInfo.newCount > 0) {
            newLabel.text = String.format(
                Locale.US,
                resources.getString(R.string.transfer_push_new),
                formInfo.newCount
            )
        } else {
            newLabel.visibility = View.GONE
        }

        if (formInfo.removedCount > 0) {
            removedLabel.text = String.format(
                Locale.US,
                resources.getString(R.string.transfer_push_removed),
                formInfo.removedCount
            )
        } else {
            removedLabel.visibility = View.GONE
        }

        val viewButton = binding.transferPushButtonView
        val ignoreButton = binding.transferPushButtonIgnore
        val buttonDivider = binding.transferPushButtonDivider
        val firstNote = binding.transferPushViewNote1
        val secondNote = binding.transferPushViewNote2
        val bottomDivider = binding.transferPushBottomDivider

        // With only an OK button, the view button and its notes are hidden
        if (showOkButton) {
            viewButton.visibility = View.GONE
            buttonDivider.visibility = View.GONE
            firstNote.visibility = View.GONE
            secondNote.visibility = View.GONE
            bottomDivider.visibility = View.GONE
            // The ignore button then serves as the OK button, and the listener set below still
            // makes it dismiss the dialog.
            ignoreButton.setText(R.string.ok)
        } else {
            viewButton.setOnClickListener {
                val appVisibilityMonitor = AppVisibilityMonitor.getInstance()
                val saveWork = appVisibilityMonitor.anyVisibleScreenCanSaveWork()
                // The save-work broadcast goes out before any activity is finished, so screens
                // that can save get the request first.
                if (saveWork) {
                    Broadcast.send("com.sollaren.customappbuilder.broadcast.SAVE_WORK")
                }

                if (!appVisibilityMonitor.isActivityVisible(MainActivity::class.java)) {
                    // Whichever activity is currently visible is finished, unless it is
                    // MainActivity.
                    appVisibilityMonitor.visibleActivity.finish()
                }

                val context = this@TransferPushDialogFragment.context
                val intent = Intent(context, TransferActivity::class.java)
                // The header id is passed only when exactly one form is new; with zero or several,
                // TransferActivity starts without it.
                if (formInfo.newCount == 1) {
                    intent.putExtra("form_header_id", formInfo.formHeaderId)
                }
                requireContext().startActivity(intent)
                this@TransferPushDialogFragment.dismiss()
            }
        }

        ignoreButton.setOnClickListener {
            this@TransferPushDialogFragment.dismiss()
        }

    }

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferPushDialogFragment"

        private const val TRANSFER_FORM_INFO = "transfer_form_info"
        private const val SHOW_OK_BUTTON = "show_ok_button"

        @JvmStatic
        fun newInstance(formInfo: TransferFormInfo): TransferPushDialogFragment {
            val dialogFragment = TransferPushDialogFragment()

            val args = Bundle()
            args.putSerializable(TRANSFER_FORM_INFO, formInfo)
            // The OK-only mode is fixed when the instance is built, not when the dialog is shown.
            args.putBoolean(SHOW_OK_BUTTON, AppVisibilityMonitor.getInstance().anyVisibleScreenCannotSaveWork())
            dialogFragment.arguments = args

            return dialogFragment
        }
    }
}
