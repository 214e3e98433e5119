package com.sollaren.customappbuilder.models

/**
 * One recorded location; timestamp is the user time in epoch millis.
 */
data class LocationHistoryItem(
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double
)
