/*
 * Gives list item keys: the message id, or an index string when id is null.
 */
package com.fenvovel.ai.ui.chat

import com.fenvovel.ai.data.model.ChatMessage

internal object ChatMessageItemKey : (Int, ChatMessage) -> Any {
    override fun invoke(index: Int, message: ChatMessage): Any {
        return message.id ?: "index-$index"
    }
}
