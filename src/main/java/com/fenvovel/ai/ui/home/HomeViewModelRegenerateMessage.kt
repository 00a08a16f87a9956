/*
 * Replaces an assistant reply with a freshly streamed one. It drops the old message, appends an
 * empty streaming placeholder and resends the user's prompt, falling back to a plain send on
 * error.
 */
package com.fenvovel.ai.ui.home

import com.fenvovel.ai.data.model.ChatMessage
import com.fenvovel.ai.data.model.MessageRole
import com.fenvovel.ai.data.network.SseChatClient

internal suspend fun HomeViewModel.regenerateMessage(assistantMessage: ChatMessage, index: Int, conversationId: Long, userMessage: ChatMessage) {
    assistantMessage.id?.let { id ->
        chatRepository.deleteMessage(id)
    }
    messages.removeAt(index)
    val placeholder = ChatMessage(role = MessageRole.ASSISTANT, content = "", isStreaming = true)
    messages.add(placeholder)
    // The placeholder goes at the end, not at index, so deltas target lastIndex. For example,
    // removing index 3 of 5 messages leaves 4, and the placeholder lands at index 4.
    val assistantIndex = messages.lastIndex
    isStreaming = true
    // The call is stored, and finishStreamingOnMain clears it.
    activeStreamCall = chatRepository.sendMessageStream(conversationId, userMessage.content, userMessage.attachmentUrls, object : SseChatClient.StreamCallback {
        override fun onDelta(delta: String) = appendAssistantDelta(conversationId, assistantIndex, delta)

        override fun onDone() = finishStreamingOnMain(assistantIndex)

        // 流式请求失败时在主线程回退为普通发送
        override fun onError(error: Throwable) {
            mainHandler.post {
                fallbackSend(conversationId, userMessage.content, userMessage.attachmentUrls, assistantIndex)
            }
        }
    })
}
