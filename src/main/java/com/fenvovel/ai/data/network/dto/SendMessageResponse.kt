/*
 * Pairs two nullable MessagePayload values named send and receive, either of which may be missing.
 */
package com.fenvovel.ai.data.network.dto

data class SendMessageResponse(
    val send: MessagePayload?,
    val receive: MessagePayload?,
)
