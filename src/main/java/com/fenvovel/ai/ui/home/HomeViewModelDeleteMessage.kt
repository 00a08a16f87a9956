/*
 * Removes a chat message from the list after deleting it through the repository.
 */
package com.fenvovel.ai.ui.home

import com.fenvovel.ai.data.model.ChatMessage

// 已保存的消息先在服务端删除，失败时提示并保留本地消息
internal suspend fun HomeViewModel.deleteMessageAt(message: ChatMessage, index: Int) {
    message.id?.let { id ->
        chatRepository.deleteMessage(id).onFailure { error ->
            showToast(error.message ?: "删除失败")
            // This non-local return exits deleteMessageAt itself, so removeAt is skipped.
            return
        }
    }
    // Messages with a null id are removed locally only.
    messages.removeAt(index)
}
