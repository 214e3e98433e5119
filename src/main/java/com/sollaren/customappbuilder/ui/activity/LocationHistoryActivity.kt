/*
 * Shows the stored location history as markers on a map. onCreate builds LocationHistoryViewModel
 * through its factory and observes its history list, then creates MapManager with this activity as
 * listener. The history is only requested in onMapReady, so the markers are drawn once the map can
 * take them, and the map is then zoomed to fit them all.
 */
package com.sollaren.customappbuilder.ui.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.LocationHistoryItem
import com.sollaren.customappbuilder.ui.viewmodel.LocationHistoryViewModel
import com.sollaren.customappbuilder.ui.viewmodel.LocationHistoryViewModelFactory
import com.sollaren.customappbuilder.utilities.Utilities
import com.att.workforcemanager.sec.R

class LocationHistoryActivity : BaseActionBarActivity(), MapManager.Listener {
    private lateinit var locationHistoryViewModel: LocationHistoryViewModel
    private lateinit var mapManager: MapManager

    private fun populateMapWithLocationMarkers(locationHistory: List<LocationHistoryItem>) {
        // A list that arrives before the map is ready, or an empty one, draws nothing; nothing
        // here removes earlier markers, so each later list adds to those already shown.
        if (mapManager.mapReady && locationHistory.isNotEmpty()) {
            for (item in locationHistory) {
                mapManager.addMarker(item.latitude, item.longitude)
            }

            mapManager.zoomToMarkers()

            val count = locationHistory.size

            // The timestamps of the first and last items are logged as Min and Max.
            val minTs = if (count > 0) CustomDateTime(locationHistory[0].timestamp) else ""
            val maxTs = if (count > 0) CustomDateTime(locationHistory[count - 1].timestamp) else ""

            Log.debug(
                "populateMapWithLocationMarkers(): Count={}, Min Ts={}, Max Ts={}",
                count,
                minTs,
                maxTs
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location_history)

        Utilities.setTheme(this)
        Utilities.setTitle(this, getString(R.string.location_history))

        val viewModelFactory = LocationHistoryViewModelFactory(
            applicationContext,
            DataAccess.getInstance()
        )

        locationHistoryViewModel =
            ViewModelProvider(this, viewModelFactory)[LocationHistoryViewModel::class.java]

        // The observer is bound to this activity's lifecycle, so updates are delivered only while
        // it is started and stop when it is destroyed.
        locationHistoryViewModel.getLocationHistory().observe(this, { locationHistoryList ->
            populateMapWithLocationMarkers(locationHistoryList)
        })

        mapManager = MapManager(
            this,
            R.id.locationHistoryMap,
            this
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow acts like the back button.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Loading starts only here, after the map reports ready, so populateMapWithLocationMarkers
     * finds mapReady true when the list arrives.
     */
    override fun onMapReady() {
        locationHistoryViewModel.loadLocationHistory()
    }
}
