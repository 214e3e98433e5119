/*
 * Shows a dialog that cannot be cancelled, telling the user how many days remain before their
 * password expires. It offers a dismiss button and a change-password button, which forwards the
 * request to the host activity. newInstance puts the day count into the argument bundle, and
 * onViewCreated formats that count into the second line of text. Deep links are blocked from
 * onCreate until onDestroy, so they stay off for the whole life of the dialog.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.ui.binding.PasswordExpirationDialogBinding
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.sollaren.customappbuilder.utilities.DeepLinkManager
import com.att.workforcemanager.sec.R
import java.util.Locale

class PasswordExpirationDialogFragment : BaseDialogFragment() {
    private var _binding: PasswordExpirationDialogBinding? = null
    /**
     * Throws NullPointerException if used before onCreateView or after onDestroy has cleared
     * _binding.
     */
    private val binding get() = _binding!!
    private var listener: MainActivityInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement MainActivityInterface, or this cast throws
        // ClassCastException.
        listener = context as MainActivityInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The back button and outside touches do not close the dialog, so only the two buttons
        // below can dismiss it.
        this.isCancelable = false
        // This call is paired with the ALLOW call in onDestroy, and the two must stay together or
        // deep links remain blocked.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requestFeature only works before the window's content is set, which is why it runs here
        // rather than in onViewCreated.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        _binding = PasswordExpirationDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW)
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fmt = requireContext().getString(R.string.password_expire_line_2)
        // Locale.US keeps the number in Western digits whatever the device locale is. If the key
        // is missing, getInt gives 0, and requireArguments throws if the fragment was built
        // without newInstance.
        val text = String.format(Locale.US, fmt, requireArguments().getInt(PASSWORD_EXPIRATION_DAYS))
        binding.line2.text = text

        binding.dismissButton.setOnClickListener {
            dismiss()
        }

        binding.changePasswordButton.setOnClickListener {
            dismiss()
            // The dialog is dismissed first, then the host is notified.
            listener?.onChangePasswordRequest()
        }
    }

    companion object {
        const val PASSWORD_EXPIRATION_DAYS = "password_expiration_days"

        const val TAG = "com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment"

        @JvmStatic
        fun newInstance(passwordExpirationDays: Int) =
            PasswordExpirationDialogFragment().apply {
                arguments = Bundle().apply {
                    // This is the key that onViewCreated reads back.
                    putInt(PASSWORD_EXPIRATION_DAYS, passwordExpirationDays)
                }
            }
    }
}
