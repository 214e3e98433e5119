/*
 * Holds one card reader location: a required name and id, and an optional address.
 */
package com.sollaren.customappbuilder.ui.viewmodel

data class CardReaderLocation(
    val name: String,
    val address: String?,
    val id: String
)
{
    override fun toString(): String
    {
        return "CardReaderLocation(name=$name, address=$address, id=$id)"
    }
}
