/*
 * Builds an outgoing message where only conversationId and content must be given and the rest have
 * defaults.
 */
package com.fenvovel.ai.data.network.dto

data class SendMessageRequest(
    val conversationId: Long,
    val content: String,
    val useContext: Boolean = true,
    val attachmentUrls: List<String>? = null,
)
