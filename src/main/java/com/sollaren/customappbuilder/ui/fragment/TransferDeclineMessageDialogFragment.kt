/*
 * Shows a dialog telling the user that a submission transfer was declined. The title shows the
 * transfer name and who declined it, and the body shows the notes. newInstance stores the three
 * strings in the argument Bundle. onViewCreated reads them back, formats the title from a string
 * resource and makes the OK button dismiss the dialog.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.att.workforcemanager.sec.R
import app.ui.binding.TransferDeclineMessageDialogBinding

/**
 * Displays a dialog message when a submission transfer has been declined.
 */
class TransferDeclineMessageDialogFragment : BaseDialogFragment() {
    private var _binding: TransferDeclineMessageDialogBinding? = null
    private val binding get() = _binding!!

    // region Lifecycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        _binding = TransferDeclineMessageDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The two values fill the resource's format arguments in order, transfer name first. For
        // example, a transfer "Job 12" declined by "Dispatcher" puts both strings into the title.
        val fullTitle = resources.getString(
            R.string.declined_submission,
            requireArguments().getString(TRANSFER_NAME),
            requireArguments().getString(DECLINED_BY)
        )
        binding.title.text = fullTitle
        // Stored with putString but read with getCharSequence; a String is a CharSequence, so the
        // stored notes come back unchanged.
        binding.notes.text = requireArguments().getCharSequence(NOTES)

        binding.okButton.setOnClickListener {
            // Dismiss the dialog
            dismiss()
        }
    }

    // endregion

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferDeclineMessageDialogFragment"
        
        /**
         * These keys are private, so the arguments can only be supplied through newInstance.
         */
        private const val TRANSFER_NAME = "transfer_name"
        private const val DECLINED_BY = "declined_by"
        private const val NOTES = "notes"

        // region Factory Functions

        @JvmStatic
        fun newInstance(transferName: String, declinedBy: String, notes: String): TransferDeclineMessageDialogFragment {
            val fragment = TransferDeclineMessageDialogFragment()

            val args = Bundle()
            args.putString(TRANSFER_NAME, transferName)
            args.putString(DECLINED_BY, declinedBy)
            args.putString(NOTES, notes)
            fragment.arguments = args

            return fragment
        }

        // endregion
    }
}
