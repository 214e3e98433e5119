package com.sollaren.customappbuilder.models

/**
 * Filters a custom list column by the value of a form field. Read and written through
 * CustomListFilterDefTypeAdapter.
 */
data class CustomListFilterDefinition(
    var filterColumnIndex: Int = -1,
    var filterValueFieldReference: String? = null
)
