package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sollaren.customappbuilder.data.IDataAccess

/**
 * Builds the LocationHistoryViewModel. The history is read from the local database only, so
 * the view model needs no context.
 */
class LocationHistoryViewModelFactory(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val dataAccess: IDataAccess
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return LocationHistoryViewModel(dataAccess) as T
    }
}
