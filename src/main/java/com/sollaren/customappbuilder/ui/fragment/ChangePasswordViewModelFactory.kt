/*
 * Builds ChangePasswordViewModel for ViewModelProvider, always with the application context.
 * create ignores modelClass and casts the result to T.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.transport.ICabApiClient

class ChangePasswordViewModelFactory(
  private val context: Context,
  private val dataAccess: IDataAccess,
  private val cabApiClient: ICabApiClient) : ViewModelProvider.NewInstanceFactory() {

  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    return ChangePasswordViewModel(context.applicationContext, dataAccess, cabApiClient) as T
  }
}
