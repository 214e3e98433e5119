package com.sollaren.customappbuilder.models

/**
 * A timekeeping status offered for selection, shown by name.
 */
data class TimekeepingStatus(
    val name: String
)
