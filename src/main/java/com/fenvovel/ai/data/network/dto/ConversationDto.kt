package com.fenvovel.ai.data.network.dto

/** 会话。 */
data class ConversationDto(
    val id: Long,
    val title: String?,
    val roleId: Long?,
    val pinned: Boolean?
)
