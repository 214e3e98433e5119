/*
 * Holds one column's value as a single string or a list; it is empty only when both are null or
 * empty.
 */
package com.sollaren.customappbuilder.models

data class CustomListDataValue(
	var columnIndex: Int = -1,
	var value: String? = null,
	var values: List<String>? = null
) {
    fun isEmpty(): Boolean {
        return value.isNullOrEmpty() && values.isNullOrEmpty()
    }
}
