/*
 * Holds a version string and the data rows of a custom list; the rows have no default.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListData(
    @SerializedName("Version")
    var version: String = "",

    @SerializedName("Data")
    var data: List<CustomListDataRow>
) : BaseModel()
