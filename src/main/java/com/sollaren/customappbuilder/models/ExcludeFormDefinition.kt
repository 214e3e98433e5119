/*
 * Carries a company module id and a version string, read from the CompanyModuleId and Version JSON
 * keys.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class ExcludeFormDefinition(
    @SerializedName("CompanyModuleId")
    var companyModuleId: Long = -1,
    @SerializedName("Version")
    var version: String = ""
): BaseModel()
