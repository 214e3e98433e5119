package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * One page of a custom list query. sortColumnIndex is set for a row search, uniqueColumnIndex for
 * the distinct values of one column; filters and search restrict rows by column value.
 */
data class CustomListRequest(
    @SerializedName("PageIndex")
    var pageIndex: Int = 0,

    @SerializedName("PageSize")
    var pageSize: Int = 0,

    @SerializedName("SortColumnIndex")
    var sortColumnIndex: Int? = null,

    @SerializedName("UniqueColumnIndex")
    var uniqueColumnIndex: Int? = null,

    @SerializedName("Filters")
    var filters: List<ColumnValue>? = null,

    @SerializedName("Search")
    var search: ColumnValue? = null
) : BaseModel() {

    data class ColumnValue(
        @SerializedName("ColumnIndex")
        var columnIndex: Int = -1,

        @SerializedName("Value")
        var value: String = ""
    )

    /**
     * An empty search value searches nothing, so all rows match.
     */
    fun setSearchValue(columnIndex: Int, searchValue: String) {
        search = if (searchValue.isEmpty()) null else ColumnValue(columnIndex, searchValue)
    }

    companion object {
        /**
         * One filter per definition whose column has a value in filterValues. Definitions without
         * a value do not filter.
         */
        fun createFilter(filterDefinitions: List<CustomListFilterDefinition>?, filterValues: HashMap<Int, String>): List<ColumnValue>? {
            return filterDefinitions?.mapNotNull { definition ->
                filterValues[definition.filterColumnIndex]?.let { ColumnValue(definition.filterColumnIndex, it) }
            }
        }
    }
}
