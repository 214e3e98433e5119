package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * Part of transfer payload
 */
data class TransferFormDefinition(

    @SerializedName("CompanyModuleId")
    var companyModuleId: Long = -1,

    @SerializedName("Version")
    var version: String = "",

    @SerializedName("Name")
    var name: String = "",

    @SerializedName("Description")
    var description: String? = "",

    @SerializedName("Settings")
    var settings: FormModuleSettings = FormModuleSettings()
) : BaseModel() {

    /**
     * Returns the form held by the settings, if any
     */
    fun getForm(): Form? {
        // Gson can leave a non-null Kotlin property null when the JSON value is null, so settings
        // is checked before use.
        return if (settings != null) settings!!.form else null
    }
}
