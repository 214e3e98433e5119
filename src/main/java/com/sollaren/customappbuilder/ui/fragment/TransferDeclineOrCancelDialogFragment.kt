/*
 * Shows a dialog in which the user confirms declining or cancelling a transfer and types optional
 * notes, then hands the chosen action and the notes to the target fragment. A caller builds it
 * with newInstance, which stores the action code and display name as arguments, and onAttach keeps
 * the target fragment as Listener if it implements that interface. onViewCreated restores notes
 * saved by onSaveInstanceState, switches the texts and shows the warning for the cancel action,
 * and wires both buttons. Confirm reports to the listener and then dismisses; with no listener,
 * confirm does nothing.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.ui.binding.TransferDeclineOrCancelDialogBinding
import com.att.workforcemanager.sec.R

class TransferDeclineOrCancelDialogFragment : BaseDialogFragment() {

    /**
     * Backing field for the view binding; set in onCreateView and cleared in onDestroy, so binding
     * throws if read outside that span.
     */
    private var _binding: TransferDeclineOrCancelDialogBinding? = null
    private val binding get() = _binding!!
    private var listener: Listener? = null

    companion object {
        //arguments
        private const val ACTION = "action"
        /**
         * Key used only in the saved instance state, never in the arguments, to carry typed notes
         * across recreation.
         */
        private const val NOTES = "notes"
        private const val ACTION_NAME = "action_name"

        //action
        const val ACTION_DECLINE = 0
        /**
         * Only ACTION_CANCEL changes the view in onViewCreated; any other value keeps the layout's
         * own texts, and the value is passed back unchanged to the listener.
         */
        const val ACTION_CANCEL = 1


        const val TAG: String = "com.sollaren.customappbuilder.ui.fragment.TransferDeclineOrCancelDialogFragment"

        @JvmStatic
        fun newInstance(action: Int, actionName: String) =
            TransferDeclineOrCancelDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ACTION, action)
                    putString(ACTION_NAME, actionName)
                }
            }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a target fragment that implements Listener is kept; the hosting activity is not
        // consulted, so without such a target the confirm button has no effect.
        targetFragment?.let {
            if (it is Listener) {
                listener = it
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Asks the dialog window to drop its title bar before the content view is returned.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        _binding = TransferDeclineOrCancelDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(NOTES, binding.notes.text.toString())
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restores notes typed before a configuration change; onSaveInstanceState always writes
        // this key, so it is present whenever a saved state exists.
        savedInstanceState?.let {
            if (it.containsKey(NOTES)) {
                binding.notes.setText(it.getString(NOTES))
            }
        }
        binding.actionName.text = requireArguments().getCharSequence(ACTION_NAME)
        val action = requireArguments().getInt(ACTION)
        if (action == ACTION_CANCEL) {
            // Tints the warning drawable with the warning colour; SRC_ATOP keeps the icon's shape
            // and replaces its colour.
            binding.warningImage.drawable.setColorFilter(
                requireContext().resources.getColor(
                    R.color.warning_icon_color,
                    null
                ), PorterDuff.Mode.SRC_ATOP
            )
            binding.title.text = getString(R.string.cancel)
            binding.warningContainer.visibility = View.VISIBLE
            binding.action.text = getString(R.string.cancelled_by)
            binding.notesLabel.text = getString(R.string.cancel_notes)
            binding.notes.hint = getString(R.string.cancel_notes_hint)
        }

        binding.closeButton.setOnClickListener { dismiss() }
        binding.confirmButton.setOnClickListener {
            // Dismisses only after the listener has been called; without a listener the dialog
            // stays open.
            listener?.let {
                it.onTransferDeclineOrCancel(action, binding.notes.text.toString())
                dismiss()
            }
        }
    }

    interface Listener {
        fun onTransferDeclineOrCancel(action: Int, notes: String)
    }
}
