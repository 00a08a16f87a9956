package com.fenvovel.ai.data.model

/**
 * 聊天消息
 */
data class ChatMessage(
    val id: Long? = null,
    val role: MessageRole,
    val content: String,
    val attachmentUrls: List<String> = emptyList(),
    val isStreaming: Boolean = false
)
