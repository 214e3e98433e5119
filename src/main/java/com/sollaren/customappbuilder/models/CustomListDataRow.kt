/*
 * Holds one row's column values; getValueByIndex matches each value's columnIndex rather than list
 * position and returns the first match or null.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListDataRow(
    @SerializedName("ColumnValues")
    var columnValues: List<CustomListDataValue>
) {

    fun getValueByIndex(columnIndex: Int): CustomListDataValue? {
        return columnValues.find { it.columnIndex == columnIndex }
    }
}
