/*
 * Describes a member level; every field is nullable, so readers must handle absence.
 */
package com.fenvovel.ai.data.network.dto

data class MemberLevelDto(
    val id: Long?,
    val name: String?,
    val level: Int?,
    val icon: String?,
)
