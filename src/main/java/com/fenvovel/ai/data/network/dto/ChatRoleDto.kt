package com.fenvovel.ai.data.network.dto

/** 聊天助手（角色）。 */
data class ChatRoleDto(
    val id: Long,
    val name: String,
    val avatar: String?,
    val category: String?,
    val description: String?,
    val sort: Int?
)
