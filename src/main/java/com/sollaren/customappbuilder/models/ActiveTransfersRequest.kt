package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

/**
 * data class which representing requests for getting active transfers
 *
 * @property includeDefinitions - whether form definitions should be included
 * @property excludeFormDefinitions - list of Form definitions which should be excluded
 */
data class ActiveTransfersRequest(
    @SerializedName("IncludeDefinitions")
    var includeDefinitions: Boolean = false,

    @SerializedName("ExcludeFormDefinitions")
    var excludeFormDefinitions: List<ExcludeFormDefinition>? = null
) : BaseModel()
