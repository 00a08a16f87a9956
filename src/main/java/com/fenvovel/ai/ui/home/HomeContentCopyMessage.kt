/*
 * Wraps HomeViewModel.copyMessage as a (ChatMessage) -> Unit callback, passing the held Context
 * with each message.
 */
package com.fenvovel.ai.ui.home

import android.content.Context
import com.fenvovel.ai.data.model.ChatMessage

/** 复制消息回调 */
class HomeContentCopyMessage(
    private val viewModel: HomeViewModel,
    private val context: Context
) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        viewModel.copyMessage(context, message)
    }
}
