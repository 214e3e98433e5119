package com.sollaren.customappbuilder.ui.viewmodel

import com.sollaren.customappbuilder.models.BaseModel

/**
 * Model used for information about a card reader
 */

data class CardReaderInfo(
    val serialNumber: String,
    val locationId: String?
) : BaseModel()
{
    /**
     * Overrides the generated toString, so output is labelled CardReader rather than with the
     * class name.
     */
    override fun toString(): String
    {
        return "CardReader(serialNumber=$serialNumber, locationId=$locationId)"
    }
}
