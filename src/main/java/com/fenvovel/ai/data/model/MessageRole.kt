/*
 * Marks who sent a chat message: the user or the assistant.
 */
package com.fenvovel.ai.data.model

/**
 * 消息角色
 */
enum class MessageRole {
    USER,
    ASSISTANT
}
