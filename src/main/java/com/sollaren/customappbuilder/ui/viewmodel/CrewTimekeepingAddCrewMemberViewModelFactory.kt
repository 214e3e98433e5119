/*
 * Builds the add crew member view model for a ViewModelProvider from a data access object and API
 * client passed into the constructor rather than looked up globally.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.transport.ICabApiClient

/**
 * Factory used to construct {@link CrewTimekeepingAddCrewMemberFragmentViewModel}
 */

class CrewTimekeepingAddCrewMemberViewModelFactory(
    private val context: Context,
    private val dataAccess: IDataAccess,
    private val cabApiClient: ICabApiClient) : ViewModelProvider.Factory
{
    override fun <T : ViewModel> create(modelClass: Class<T>): T
    {
        // Hands over the application context rather than the given one, so the view model keeps no
        // Activity or Fragment context; modelClass is not checked.
        @Suppress("UNCHECKED_CAST")
        return CrewTimekeepingAddCrewMemberFragmentViewModel(
            context.applicationContext,
            dataAccess,
            cabApiClient)
                as T
    }
}
