/*
 * Request body that carries only the non-null role id for creating a conversation.
 */
package com.fenvovel.ai.data.network.dto

data class CreateConversationRequest(val roleId: Long)
