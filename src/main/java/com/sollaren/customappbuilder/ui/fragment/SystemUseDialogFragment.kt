/*
 * Shows the system use notice in a dialog with no title bar, which the user closes with its
 * button. The binding is created in onCreateView and cleared in onDestroy. onStart stretches the
 * window to fill the screen once the dialog window exists.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import app.ui.binding.SystemUseNotificationDialogBinding

/**
 * Full-screen dialog showing the system use notice, closed with its button.
 */
class SystemUseDialogFragment : BaseDialogFragment() {
    private var _binding: SystemUseNotificationDialogBinding? = null
    private val binding get() = _binding!!

    // region Lifecycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Null-safe because there is no dialog when the fragment is shown as an ordinary fragment.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        _binding = SystemUseNotificationDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Set the window as large as possible.
        val window = dialog?.window
        // MATCH_PARENT on both sides makes the window fill the available width and height.
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dismiss closes the dialog and removes the fragment.
        binding.closeButton.setOnClickListener { dismiss() }
    }

    // endregion

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.SystemUseDialogFragment"

        // region Factory Functions

        @JvmStatic
        fun newInstance(): SystemUseDialogFragment {
            val fragment = SystemUseDialogFragment()
            // An empty Bundle keeps arguments non-null even though no values are passed.
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }

        // endregion
    }
}
