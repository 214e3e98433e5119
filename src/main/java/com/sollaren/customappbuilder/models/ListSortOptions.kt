package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName
import com.sollaren.customappbuilder.data.SortOrder

/**
 * Column and direction of a list sort; saved as JSON in the settings.
 */
data class ListSortOptions(
    @SerializedName("SortKey")
    var sortKey: String = "",

    @SerializedName("SortOrder")
    var sortOrder: SortOrder = SortOrder.Ascending
) : BaseModel()
