/*
 * Shows a dialog saying the user's password has expired. Its body text is built from a password
 * lifetime and an email string passed in through the arguments. A back-to-sign-in button asks the
 * host activity to close it. newInstance fills the bundle, onAttach takes the host as the
 * listener, and onViewCreated reads both strings and wires up the button.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.binding.ExpiredPasswordDialogBinding
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.att.workforcemanager.sec.R

class PasswordExpiredFragment : BaseDialogFragment() {
    private var _binding: ExpiredPasswordDialogBinding? = null
    private val binding get() = _binding!!

    private var listener: MainActivityInterface? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement MainActivityInterface, or this cast throws ClassCastException.
        listener = context as MainActivityInterface
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The result of super is discarded, and the binding root is returned instead.
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = ExpiredPasswordDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getString returns null if the key was never stored, as happens without newInstance.
        val maskedEmail = requireArguments().getString(MASKED_EMAIL)
        val passwordLifetime = requireArguments().getString(PASSWORD_LIFETIME)
        // The lifetime is the first format argument and the email the second, in the order the
        // resource's placeholders are filled.
        binding.expiredPasswordText.text = getString(R.string.expired_password_body_text, passwordLifetime, maskedEmail)
        binding.backToSignInButton.setOnClickListener {
            // The button does not dismiss the dialog itself, so closing is left to the listener.
            listener?.onClosePasswordExpired()
        }
    }

    companion object {
        private const val PASSWORD_LIFETIME = "password_lifetime"
        private const val MASKED_EMAIL = "masked_email"
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.PasswordExpiredFragment"

        @JvmStatic
        fun newInstance(passwordLifetime: String, emailAddress: String) = PasswordExpiredFragment().apply {
            arguments = Bundle().apply {
                putString(PASSWORD_LIFETIME, passwordLifetime)
                // The address is stored exactly as given, and no masking happens in this class.
                putString(MASKED_EMAIL, emailAddress)
            }
        }
    }
}
