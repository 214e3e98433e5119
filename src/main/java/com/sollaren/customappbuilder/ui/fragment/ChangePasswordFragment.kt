/*
 * Lets the user change their password by reading three text fields and handing them to
 * ChangePasswordViewModel. The fragment then reacts to the view model's status LiveData with
 * messages or a progress dialog. Completion and cancellation go back to the host activity through
 * MainActivityInterface. An optional session id travels from newInstance through the argument
 * bundle to every save request. Deep links are disabled from onCreate until onDestroy.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface
import com.sollaren.customappbuilder.utilities.DeepLinkManager
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R

import app.ui.binding.FragmentChangePasswordBinding

class ChangePasswordFragment : BaseFragment() {
  companion object {
    const val TAG = "com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment"
    // Do not modify
    private const val SESSION_ID = "session_id"

    @JvmStatic
    fun newInstance(sessionId: String?) : ChangePasswordFragment {
      val args = Bundle()
      // The key is only stored when the id is non-null, so onViewCreated finds no key and uses
      // null.
      sessionId?.let {
        args.putString(SESSION_ID, it)
      }
      val fragment = ChangePasswordFragment()
      fragment.arguments = args
      return fragment
    }
  }

  private var listener: MainActivityInterface? = null
  private lateinit var changePasswordViewModel: ChangePasswordViewModel

  private var _binding: FragmentChangePasswordBinding? = null
  /**
   * Valid only from onCreateView until onDestroy sets _binding to null; any access outside that
   * span throws.
   */
  private val binding get() = _binding!!

  /**
   * Validation statuses only show a message. Both request outcomes close the progress dialog
   * opened by SHOW_PROGRESS_DIALOG before reporting.
   */
  private fun handleStatus(status: ChangePasswordViewModel.Status?) {
    when(status) {
      ChangePasswordViewModel.Status.MISSING_OLD_PASSWORD -> {
        Utilities.showMessage(requireContext(), getString(R.string.enter_current_password))
      }
      ChangePasswordViewModel.Status.MISSING_NEW_PASSWORD -> {
        Utilities.showMessage(requireContext(), getString(R.string.enter_new_password))
      }
      ChangePasswordViewModel.Status.MISSING_NEW_PASSWORD_AGAIN -> {
        Utilities.showMessage(requireContext(), getString(R.string.enter_new_password_again))
      }
      ChangePasswordViewModel.Status.NEW_PASSWORD_NOT_EQUAL -> {
        Utilities.showMessage(requireContext(), getString(R.string.new_password_not_same))
      }
      ChangePasswordViewModel.Status.PASSWORD_CHANGED -> {
        closeProgressDialog()
        showPasswordChangedConfirmation()
      }
      ChangePasswordViewModel.Status.PASSWORD_CHANGED_ERROR -> {
        closeProgressDialog()
        // A null error closes the dialog without any message.
        changePasswordViewModel.passwordChangeError?.let {
          Utilities.showMessage(requireContext(), it.toString())
        }
      }
      ChangePasswordViewModel.Status.SHOW_PROGRESS_DIALOG -> {
        showProgressDialog()
      }
      else -> {
        Log.error("handleStatus(): Invalid status")
      }
    }
  }

  private fun showPasswordChangedConfirmation() {
    Utilities.showMessage(requireContext(), getString(R.string.password_was_changed))
    // The new password is read back from the field, so this must run while the view exists.
    listener?.onChangePasswordComplete(binding.newPassword.text.toString())
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The cast throws ClassCastException if the host does not implement MainActivityInterface.
    listener = context as MainActivityInterface
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Paired with ALLOW in onDestroy, so deep links stay blocked for the fragment's whole life,
    // including while only its view is destroyed.
    DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE)

    @Suppress("NAME_SHADOWING")
    val context = requireContext().applicationContext
    val dataAccess = DataAccess.getInstance()
    val cabApiClient = TransportManager.getInstance().cabApiClient

    val factory = ChangePasswordViewModelFactory(context, dataAccess, cabApiClient)
    // Scoped to this fragment, so configuration changes get the same instance back and the factory
    // runs only the first time.
    changePasswordViewModel = ViewModelProvider(this, factory).get(ChangePasswordViewModel::class.java)
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    _binding = FragmentChangePasswordBinding.inflate(inflater, container, false)
    val root: View = binding.root

    return root
  }

  override fun onDestroy() {
    super.onDestroy()
    DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW)
    _binding = null
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // Clears the password text from the fields when the view is torn down.
    binding.currentPassword.setText(null)
    binding.newPassword.setText(null)
    binding.newPasswordAgain.setText(null)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Read once per view and captured by the save button listener below.
    val sessionId: String? = arguments?.let {
      if (it.containsKey(SESSION_ID)) {
        it.getString(SESSION_ID)
      } else {
        null
      }
    }

    // Observers follow the view lifecycle, so a recreated view registers again and receives the
    // latest policy text and status.
    changePasswordViewModel.getPasswordPolicyText().observe(viewLifecycleOwner) { text ->
      binding.policyText.text = text
    }

    changePasswordViewModel.getStatus().observe(viewLifecycleOwner) { status ->
      handleStatus(status)
    }

    // Texts are read at click time; all checks happen in the view model.
    binding.saveButton.setOnClickListener {
      val oldPassword = binding.currentPassword.text.toString()
      val newPassword = binding.newPassword.text.toString()
      val newPasswordAgain = binding.newPasswordAgain.text.toString()
      changePasswordViewModel.saveNewPassword(oldPassword, newPassword, newPasswordAgain, sessionId)
    }

    binding.cancelButton.setOnClickListener {
      listener?.onChangePasswordCancelled()
    }
  }
}
