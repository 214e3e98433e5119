package com.sollaren.customappbuilder.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.LocationHistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * The locations recorded on this device (local only), as DataAccess returns them. Each
 * loadLocationHistory() reads them again off the main thread and delivers the list through
 * getLocationHistory().
 */
class LocationHistoryViewModel(private val dataAccess: IDataAccess) : ViewModel() {

    private val locationHistory = MutableLiveData<List<LocationHistoryItem>>()

    fun getLocationHistory(): LiveData<List<LocationHistoryItem>> = locationHistory

    fun loadLocationHistory() {
        viewModelScope.launch {
            val items = withContext(Dispatchers.IO) { dataAccess.getLocationHistory() }
            Log.debug("loadLocationHistory(): count={}", items.size)
            locationHistory.value = items
        }
    }

    companion object {
        private val Log = LoggerFactory.getLogger(LocationHistoryViewModel::class.java)
    }
}
