package com.sollaren.customappbuilder.models

import android.graphics.Bitmap

/**
 * One module entry of the main menu. position is the global menu position across grid pages and
 * count the badge count.
 */
data class ModuleMenuItem(
    val companyModuleId: Long,
    val type: ModuleType,
    val title: String,
    val description: String?,
    val icon: Bitmap?,
    val position: Int,
    var count: Int = 0
)
