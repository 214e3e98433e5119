package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListFormFieldData(
	@SerializedName("CompanyModuleId")
    var companyModuleId: Long = -1,
	@SerializedName("ColumnIndex")
    var columnIndex: Int = -1,
	@SerializedName("Distinct")
    var distinct: Boolean = false,
	@SerializedName("FilterMode")
    var filterMode: CustomListFilterMode = CustomListFilterMode.NullFilterValueReturnsResults,
	@SerializedName("Filter")
    var filter: List<CustomListFilterDefinition>? = null
): BaseModel() {

    /**
     * Validates the filter mode against the provided set of filter values.
     *
     * - **NullFilterValueReturnsResults**: always valid.
     * - **NullFilterValueReturnsNoResults**: every filter with a field reference
     *   must have a corresponding entry in the filterValues map.
     *
     * @param filterValues Map of filter column indices to their current values
     * @return true if the filter mode constraint is satisfied
     */
    fun validateFilterMode(filterValues: HashMap<Int, String>): Boolean {
        // The when is an expression over the enum, so a new CustomListFilterMode will not compile
        // until it gets a branch here.
        return when (filterMode) {
            CustomListFilterMode.NullFilterValueReturnsResults -> {
                true
            }
            // A null filter list passes, and filters without a field reference never block.
            CustomListFilterMode.NullFilterValueReturnsNoResults -> {
                // All referenced filters (non-null, non-empty reference) must have values
                filter?.all { filterDef ->
                    filterDef.filterValueFieldReference.isNullOrEmpty() ||
                            filterValues.containsKey(filterDef.filterColumnIndex)
                } ?: true
            }
        }
    }

    /**
     * Checks that no two filters target the same filterColumnIndex.
     *
     * @return true if no duplicate filter column indices are found
     */
    fun validateFilters(): Boolean {
        val groupedFilters = filter?.groupBy { it.filterColumnIndex }
        // != false lets a null filter list pass, since the null-safe chain yields null. Example:
        // filters on columns 2, 2 and 5 give groups of sizes 2 and 1, so the result is false.
        return groupedFilters?.values?.all { it.size <= 1 } != false
    }

}
