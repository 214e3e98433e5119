/*
 * Holds the password change state for ChangePasswordFragment. Construction requests the password
 * policy and publishes its text on LiveData. saveNewPassword checks the three entries in order and
 * posts the first failure as a status. Otherwise it calls the API, posting SHOW_PROGRESS_DIALOG,
 * then PASSWORD_CHANGED or PASSWORD_CHANGED_ERROR. Both requests are tagged with TAG, which lets
 * onCleared cancel them. A 401, 403 or 410 error is also saved through dataAccess.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.annotation.SuppressLint
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.PasswordPolicy
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.utilities.getCultureCode
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R

import java.util.Locale

import org.slf4j.LoggerFactory

/**
 * The view model keeps a Context; the factory supplies the application context.
 */
@SuppressLint("StaticFieldLeak")
class ChangePasswordViewModel(
  private val context: Context,
  private val dataAccess: IDataAccess,
  private val cabApiClient: ICabApiClient,
) : ViewModel() {

  companion object {
    private val Log = LoggerFactory.getLogger(ChangePasswordViewModel::class.java)
    const val TAG = "com.sollaren.customappbuilder.ui.fragment.ChangePasswordViewModel"
  }

  enum class Status {SUCCESS, MISSING_OLD_PASSWORD, MISSING_NEW_PASSWORD, MISSING_NEW_PASSWORD_AGAIN,
    NEW_PASSWORD_NOT_EQUAL, PASSWORD_CHANGED, PASSWORD_CHANGED_ERROR, SHOW_PROGRESS_DIALOG}

  private var _passwordChangeError: TransportError? = null
  /**
   * Written only by the change request's error callback, and read by the fragment after
   * PASSWORD_CHANGED_ERROR.
   */
  val passwordChangeError: TransportError? get() = _passwordChangeError

  /**
   * Created with no initial value, so observers receive nothing until the first status is set.
   */
  private val mutableStatus: MutableLiveData<Status> by lazy {
    MutableLiveData<Status>()
  }

  private val mutablePasswordPolicyText: MutableLiveData<String> by lazy {
    MutableLiveData<String>()
  }

  /**
   * Runs once per view model instance, so recreating the fragment view does not fetch the policy
   * again.
   */
  init {
    requestPasswordPolicy()
  }

  private fun changePassword(oldPassword: String, newPassword: String, sessionId: String?) {
    Log.debug("changePassword(): Enter")
    // Set before the request starts so the fragment shows progress while waiting; LiveData.value
    // must be set on the main thread.
    mutableStatus.value = Status.SHOW_PROGRESS_DIALOG

    cabApiClient.changePassword(
      oldPassword, newPassword, sessionId, TAG, object : RequestListener {
        override fun onRequestProgress(message: String) {
          // nop
        }

        override fun onRequestError(e: TransportError?) {
          Log.error("changePassword(): error={}", e?.toErrorString() ?: "Unknown")
          // The error is stored before the status is posted, so the fragment's handler can read
          // it.
          _passwordChangeError = e
          mutableStatus.value = Status.PASSWORD_CHANGED_ERROR
          e?.let {
            if (it.isUnauthroizedOrForbiddenOrGone()) {
              // This is 401, 403 or 410, save it
              dataAccess.saveLoginError(it)
            }
          }
        }

        override fun onRequestSuccess(model: Any?) {
          Log.debug("changePassword(): Password changed successfully")
          mutableStatus.value = Status.PASSWORD_CHANGED
        }
      })
  }

  private fun requestPasswordPolicy() {
    Log.debug("requestPasswordPolicy(): Enter")
    val cultureCode = getCultureCode(Locale.getDefault())
    cabApiClient.getPasswordPolicy(cultureCode, TAG, object : RequestListener {
      override fun onRequestProgress(message: String) {
        // nop
      }

      override fun onRequestError(e: TransportError?) {
        Log.error("requestPasswordPolicy(): error={}", e?.toErrorString() ?: "Unknown")
        // On failure, a localized placeholder takes the place of the policy text.
        mutablePasswordPolicyText.value = context.getString(R.string.password_policy_not_availlable)
        e?.let {
          if (it.isUnauthroizedOrForbiddenOrGone()) {
            // This is 401, 403 or 410, save it
            dataAccess.saveLoginError(it)
          }
        }
      }

      override fun onRequestSuccess(model: Any?) {
        Log.debug("requestPasswordPolicy(): Policy received successfully")
        // A null model leaves the text unchanged; a model of any other type makes the cast throw.
        model?.let {
          mutablePasswordPolicyText.value = (it as PasswordPolicy).policy
        }
      }

    })
  }

  /**
   * Stops at the first failed check. With a blank old password and mismatched new ones, only
   * MISSING_OLD_PASSWORD is posted. isBlank treats "   " as missing, but the equality check does
   * no trimming, so "abc" and "abc " differ.
   */
  private fun validatePasswordEntries(oldPassword: String, newPassword: String, newPasswordAgain: String): Boolean {
    if (oldPassword.isBlank()) {
      Log.error("validatePasswordEntries(): oldPassword is blank")
      mutableStatus.value = Status.MISSING_OLD_PASSWORD
      return false
    }
    if (newPassword.isBlank()) {
      Log.error("validatePasswordEntries(): newPassword is blank")
      mutableStatus.value = Status.MISSING_NEW_PASSWORD
      return false
    }
    if (newPasswordAgain.isBlank()) {
      Log.error("validatePasswordEntries(): newPasswordAgain is blank")
      mutableStatus.value = Status.MISSING_NEW_PASSWORD_AGAIN
      return false
    }
    if (newPassword != newPasswordAgain) {
      Log.error("validatePasswordEntries(): newPassword != newPasswordAgain")
      mutableStatus.value = Status.NEW_PASSWORD_NOT_EQUAL
      return false
    }
    return true
  }

  override fun onCleared() {
    super.onCleared()
    Log.debug("onCleared(): Cancelling cabApiClient requests")
    // Both the policy and change requests use TAG, so this targets every request this class
    // issued.
    cabApiClient?.cancelAll(TAG)
    Utilities.forceGc()
  }

  fun saveNewPassword(oldPassword: String, newPassword: String, newPasswordAgain: String, sessionId: String?) {
    Log.debug("saveNewPassword(): hasSessionId={}", sessionId != null)
    // The API is only called when all checks pass.
    if (validatePasswordEntries(oldPassword, newPassword, newPasswordAgain)) {
      changePassword(oldPassword, newPassword, sessionId)
    }
  }

  fun getPasswordPolicyText(): LiveData<String> = mutablePasswordPolicyText
  fun getStatus(): LiveData<Status> = mutableStatus
}
