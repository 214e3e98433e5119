package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * data class which representing all active transfers (includes transfers Form and FormDefinitions)
 *
 * @property forms - list of transfer forms
 * @property formDefinitions - list of transfer form definitions
 */
data class ActiveTransfersResponse(
    @SerializedName("Forms")
    var forms: List<TransferForm> = arrayListOf(),

    @SerializedName("FormDefinitions")
    var formDefinitions: List<TransferFormDefinition> = arrayListOf()
) : BaseModel()
