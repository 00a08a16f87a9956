package com.fenvovel.ai.data.network.dto

/** 聊天消息。 */
data class ChatMessageDto(
    val id: Long?,
    val conversationId: Long?,
    val type: String?,
    val content: String?,
    val attachmentUrls: List<String>?
)
