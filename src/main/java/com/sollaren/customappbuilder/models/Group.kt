/*
 * Models a group tree read from JSON, where each group can nest subgroups and list routing module
 * types. Equality and hashing use groupId alone, so two groups with different names or children
 * but the same id are treated as the same group.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Group entity. Two groups are equal when their groupId matches.
 */
data class Group (
    @SerializedName(value = "GroupId", alternate = ["Id"])
    var groupId: Long = -1,
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("FullName")
    var fullName: String = "",
    @SerializedName("SubGroups")
    var subGroups: List<Group>? = emptyList(),

    @SerializedName("RoutingModuleTypes")
    var routingModuleTypes: Array<ModuleType>? = emptyArray(),

    var parentGroupId: Long = -1,
    var indent: Int = 0
) : BaseModel(), Serializable {

    fun hasMessageRoutingModuleType(): Boolean {
        // A null routingModuleTypes counts as having no Messaging entry, instead of throwing.
        return routingModuleTypes?.contains(ModuleType.Messaging) ?: false
    }

    companion object {
        private const val serialVersionUID = 1L
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This is an exact class match rather than an is check, so subclasses never compare equal;
        // a null other gives null here and returns false.
        if (other?.javaClass != Group::class.java) return false

        return groupId == (other as Group).groupId
    }

    // Must stay consistent with equals, which only compares groupId
    override fun hashCode(): Int {
        return groupId.hashCode()
    }
}
