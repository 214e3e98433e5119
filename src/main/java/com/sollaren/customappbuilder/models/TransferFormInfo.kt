/*
 * Holds a new count, a removed count and a form header id; allCountsZero is true only when both
 * counts are 0, and toString shows just the counts.
 */
package com.sollaren.customappbuilder.models

import java.io.Serializable

class TransferFormInfo : BaseModel(), Serializable {

    var newCount: Int = 0

    var removedCount: Int = 0

    var formHeaderId: Long = -1

    fun allCountsZero(): Boolean {
        return newCount == 0 && removedCount == 0
    }

    override fun toString(): String {
        return "newCount=$newCount, removedCount=$removedCount"
    }

    companion object {
        private val serialVersionUID: Long = 1L
    }
}
