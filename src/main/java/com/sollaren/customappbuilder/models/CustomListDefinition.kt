/*
 * Lists a custom list's columns, read from JSON keys, along with the index of the column whose
 * values are unique.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListDefinition(
    @SerializedName("Columns")
    var columns: List<CustomListColumn>,
    @SerializedName("UniqueColumnIndex")
    var uniqueColumnIndex: Int
){
    fun getColumnByIndex(columnIndex: Int): CustomListColumn?{
        // Matches on each column's own columnIndex, not its list position; returns the first
        // match, or null when none matches.
        return columns.firstOrNull {
            it.columnIndex == columnIndex
        }
    }
}
