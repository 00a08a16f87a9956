package com.fenvovel.ai.data.model

/**
 * 聊天会话/对话
 */
data class Conversation(
    val id: Long,
    val title: String?,
    val roleId: Long?,
    val pinned: Boolean = false
)
