package com.sollaren.customappbuilder.ui.activity

import android.app.Activity
import android.view.ViewGroup
import org.osmdroid.config.Configuration
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.slf4j.LoggerFactory
import java.io.File

/**
 * Puts an osmdroid map into the container view of the activity and places markers on it. The
 * map works offline: it never downloads tiles, so it shows only tiles already in its private
 * cache (otherwise an empty grid), with the markers on top. The listener is told once the map
 * has been laid out; markers can be zoomed to only from then on (mapReady).
 */
class MapManager(activity: Activity, containerViewId: Int, private val listener: Listener) {

    interface Listener {
        fun onMapReady()
    }

    private val mapView: MapView
    private val markerPoints = ArrayList<GeoPoint>()

    var mapReady: Boolean = false
        private set

    init {
        val configuration = Configuration.getInstance()
        configuration.userAgentValue = activity.packageName
        val basePath = File(activity.cacheDir, "osmdroid")
        configuration.osmdroidBasePath = basePath
        configuration.osmdroidTileCache = File(basePath, "tiles")

        mapView = MapView(activity)
        mapView.setUseDataConnection(false)
        mapView.setMultiTouchControls(true)

        val container = activity.findViewById<ViewGroup>(containerViewId)
        container.addView(
            mapView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        mapView.addOnFirstLayoutListener { _, _, _, _, _ ->
            Log.debug("onFirstLayout(): Map ready")
            mapReady = true
            listener.onMapReady()
        }
    }

    fun addMarker(latitude: Double, longitude: Double) {
        val point = GeoPoint(latitude, longitude)
        val marker = Marker(mapView)
        marker.position = point
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        mapView.overlays.add(marker)
        markerPoints.add(point)
        mapView.invalidate()
    }

    /**
     * Shows all markers: one marker is centred at street level, several are fitted into the view
     * with a margin. Nothing happens without markers.
     */
    fun zoomToMarkers() {
        if (markerPoints.isEmpty()) {
            return
        }
        if (markerPoints.size == 1) {
            mapView.controller.setZoom(SINGLE_MARKER_ZOOM)
            mapView.controller.setCenter(markerPoints[0])
        } else {
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(markerPoints), false, BORDER_PX)
        }
    }

    companion object {
        private val Log = LoggerFactory.getLogger(MapManager::class.java)
        private const val SINGLE_MARKER_ZOOM = 16.0
        private const val BORDER_PX = 64
    }
}
