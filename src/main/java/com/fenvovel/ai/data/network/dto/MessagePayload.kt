/*
 * Carries a message's id, type string and content, each of which may be null.
 */
package com.fenvovel.ai.data.network.dto

data class MessagePayload(
    val id: Long?,
    val type: String?,
    val content: String?,
)
