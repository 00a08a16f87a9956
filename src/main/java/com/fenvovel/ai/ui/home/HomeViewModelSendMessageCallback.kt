/*
 * Stream callback for a new send that writes deltas into the assistant slot at assistantIndex. On
 * completion it clears streaming state and then reloads the conversation list.
 */
package com.fenvovel.ai.ui.home

import com.fenvovel.ai.data.network.SseChatClient

internal class HomeViewModelSendMessageCallback(private val viewModel: HomeViewModel, private val assistantIndex: Int, private val conversationId: Long, private val content: String, private val attachments: List<String>) : SseChatClient.StreamCallback {
    override fun onDelta(delta: String) = viewModel.appendAssistantDelta(conversationId, assistantIndex, delta)

    /**
     * loadConversations runs only after the main-thread cleanup.
     */
    override fun onDone() = viewModel.finishStreamingOnMain(assistantIndex) { viewModel.loadConversations() }

    // 流式请求失败时在主线程回退为普通发送
    override fun onError(error: Throwable) {
        viewModel.mainHandler.post {
            viewModel.fallbackSend(conversationId, content, attachments, assistantIndex)
        }
    }
}
