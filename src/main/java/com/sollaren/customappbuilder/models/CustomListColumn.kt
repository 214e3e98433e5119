/*
 * Describes one column of a custom list: its index, caption, data type and optional date-time
 * format, defaulting to Text with index -1.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListColumn(
    @SerializedName("Index")
    var columnIndex: Int = -1,

    @SerializedName("Caption")
    var caption: String = "",

    @SerializedName("DataType")
    var dataType: FieldDataType = FieldDataType.Text,

    @SerializedName("DateTimeFormat")
    var dateTimeFormat: DateTimeParts? = null

)
