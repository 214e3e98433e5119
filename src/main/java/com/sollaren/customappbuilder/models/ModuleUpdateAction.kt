/*
 * Serializable record of one update action on a company module, keyed by its id, whose module type
 * may be null.
 */
package com.sollaren.customappbuilder.models

import java.io.Serializable

data class ModuleUpdateAction(
    val action: ModuleUpdateActionType,
    val type: ModuleType?,
    val companyModuleId: Long
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
