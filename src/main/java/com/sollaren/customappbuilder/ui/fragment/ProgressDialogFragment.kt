/*
 * Shows a modal progress dialog with an optional message and an optional cancel button. The
 * companion factory writes only the chosen options into the argument Bundle, and onViewCreated
 * checks whether each key is present to decide what to show. Pressing cancel only calls the
 * listener given to setCancelListener, so that listener must close the dialog itself.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.StringRes
import app.ui.binding.ProgressDialogBinding

/**
 * Displays a progress dialog that cannot be dismissed by the user.
 */
class ProgressDialogFragment : BaseDialogFragment() {
    private var _binding: ProgressDialogBinding? = null
    /**
     * Valid only between onCreateView and onDestroy; reading it outside that span throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    /**
     * Held in a plain field rather than in the arguments, so it is lost if the fragment is
     * recreated and must be set again.
     */
    private var cancelListener: CancelListener? = null

    // region Interfaces

    interface CancelListener {
        fun onCancel()
    }

    // endregion

    // region Lifecycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The calls are null-safe because there is no dialog when the fragment is shown as an
        // ordinary fragment.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Turns off back-press and outside-touch dismissal, so the dialog closes only when code
        // dismisses it.
        isCancelable = false
        _binding = ProgressDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the binding so the inflated views are not held after the fragment is destroyed.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = requireArguments()
        // The key exists only when newInstance got an id other than -1; otherwise the message view
        // keeps its inflated text.
        if (arguments.containsKey(MESSAGE_ID)) {
            binding.message.text = resources.getString(arguments.getInt(MESSAGE_ID))
        }
        if (arguments.containsKey(SHOW_CANCEL_BUTTON)) {
            binding.cancelButton.visibility = View.VISIBLE
            binding.divider.visibility = View.VISIBLE
            // The listener is looked up at click time, so setting it after the view exists still
            // works.
            binding.cancelButton.setOnClickListener { cancelListener?.onCancel() }
        }
    }

    // endregion

    // region Functions

    fun setCancelListener(cancelListener: CancelListener) {
        this.cancelListener = cancelListener
    }

    // endregion

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.ProgressDialogFragment"
        private const val MESSAGE_ID = "message_id"
        private const val SHOW_CANCEL_BUTTON = "show_cancel_button"

        // region Factory Functions

        @JvmStatic
        fun newInstance(@StringRes messageId: Int = -1, showCancelButton: Boolean): ProgressDialogFragment {
            val fragment = ProgressDialogFragment()
            val bundle = Bundle()
            if (messageId != -1) {
                bundle.putInt(MESSAGE_ID, messageId)
            }
            if (showCancelButton) {
                bundle.putBoolean(SHOW_CANCEL_BUTTON, true)
            }
            fragment.arguments = bundle
            return fragment
        }

        // endregion
    }
}
