/*
 * Holds a member's profile, nesting a MemberLevelDto; every field may be null.
 */
package com.fenvovel.ai.data.network.dto

data class MemberUserInfoDto(
    val id: Long?,
    val nickname: String?,
    val avatar: String?,
    val mobile: String?,
    val email: String?,
    val sex: Int?,
    val point: Int?,
    val level: MemberLevelDto?,
)
