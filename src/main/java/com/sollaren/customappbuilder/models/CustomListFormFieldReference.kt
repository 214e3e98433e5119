/*
 * Pairs a custom list field path with the column index it references, read from JSON keys.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListFormFieldReference(
	@SerializedName("CustomListFieldPath")
    var fieldPath: String = "",
	@SerializedName("ReferencedColumnIndex")
    var columnIndex: Int = -1
)
