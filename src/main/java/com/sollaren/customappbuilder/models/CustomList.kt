/*
 * Describes a custom list with its metadata and definition, and checks whether its engine version
 * is one this code can handle.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomList(
    @SerializedName("CompanyModuleId")
    var companyModuleId: Long = -1,

    @SerializedName("Name")
    var name: String = "",

    @SerializedName("Description")
    var description: String = "",

    @SerializedName("Version")
    var version: String = "",

    @SerializedName("EngineVersion")
    var engineVersion: Int = -1,

    @SerializedName("Definition")
    var definition: CustomListDefinition
) : BaseModel() {

    fun isEngineVersionSupported(): Boolean {
        // Any version up to and including 2 passes, so the -1 default also counts as supported,
        // while 3 does not.
        return engineVersion <= SUPPORTED_ENGINE_VERSION
    }

    fun getEngineVersionsStr(): String {
        return "Supported: $SUPPORTED_ENGINE_VERSION, Actual: $engineVersion"
    }

    companion object {
        const val SUPPORTED_ENGINE_VERSION = 2
    }
}
