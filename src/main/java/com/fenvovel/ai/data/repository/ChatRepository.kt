/*
 * Wraps the remote chat API in suspend calls that each return a Result. A nonzero response code,
 * or null data where data is required, becomes an IllegalStateException carrying the server
 * message or a fixed fallback, which runCatching catches. Response items are mapped into app
 * models, with defaults for absent fields. Replies come back in one of two ways: sendMessageSync
 * waits for the full reply text, while sendMessageStream hands the request to the SSE client and
 * returns its Call.
 */
package com.fenvovel.ai.data.repository

import com.fenvovel.ai.data.model.ChatMessage
import com.fenvovel.ai.data.model.ChatRole
import com.fenvovel.ai.data.model.Conversation
import com.fenvovel.ai.data.model.MessageRole
import com.fenvovel.ai.data.network.SseChatClient
import com.fenvovel.ai.data.network.api.AiApi
import com.fenvovel.ai.data.network.dto.CreateConversationRequest
import com.fenvovel.ai.data.network.dto.SendMessageRequest
import okhttp3.Call

class ChatRepository(
    private val aiApi: AiApi,
    private val sseChatClient: SseChatClient
) {
    /**
     * Fetches the two fixed categories one after the other and merges them by sort. A failure in
     * either one fails the whole result, so no partial list is returned. Example: sorts 3 and 1
     * from the first category and 2 from the second give the order 1, 2, 3.
     */
    suspend fun loadRoles(): Result<List<ChatRole>> = runCatching {
        (loadRolesByCategory("锦囊AI九大军师") + loadRolesByCategory("锦囊AI数字员工"))
            .sortedBy { it.sort }
    }

    private suspend fun loadRolesByCategory(category: String): List<ChatRole> {
        val resp = aiApi.getRolePage(category = category)
        if (resp.code != 0) throw IllegalStateException(resp.msg ?: "加载角色失败")
        return resp.data?.list.orEmpty().map {
            // The third argument is always null. A missing sort becomes 0, which places that role
            // ahead of any role with a positive sort.
            ChatRole(
                it.id,
                it.name,
                null,
                it.category,
                it.description,
                it.sort ?: 0
            )
        }
    }

    suspend fun loadConversations(): Result<List<Conversation>> = runCatching {
        val resp = aiApi.getConversationList()
        if (resp.code != 0) throw IllegalStateException(resp.msg ?: "加载会话失败")
        resp.data.orEmpty().map {
            // A missing pinned flag counts as not pinned.
            Conversation(
                id = it.id,
                title = it.title,
                roleId = it.roleId,
                pinned = it.pinned ?: false
            )
        }
    }

    suspend fun createConversation(roleId: Long): Result<Long> = runCatching {
        val resp = aiApi.createConversation(CreateConversationRequest(roleId = roleId))
        // Data is checked too, because it holds the new conversation id; code 0 with null data
        // still fails.
        if (resp.code != 0 || resp.data == null) throw IllegalStateException(resp.msg ?: "创建会话失败")
        resp.data
    }

    suspend fun deleteConversation(id: Long): Result<Unit> = runCatching {
        val resp = aiApi.deleteConversation(id)
        if (resp.code != 0) throw IllegalStateException(resp.msg ?: "删除会话失败")
    }

    suspend fun loadMessages(conversationId: Long): Result<List<ChatMessage>> = runCatching {
        val resp = aiApi.getMessageList(conversationId)
        if (resp.code != 0) throw IllegalStateException(resp.msg ?: "加载消息失败")
        // The type match ignores case, so "USER" maps to USER. A null type is skipped.
        resp.data.orEmpty().mapNotNull {
            // Messages of any other type are skipped
            val role = when (it.type?.lowercase()) {
                "user" -> MessageRole.USER
                "assistant" -> MessageRole.ASSISTANT
                else -> null
            } ?: return@mapNotNull null
            // Missing content becomes an empty string, and missing attachment urls become an empty
            // list.
            ChatMessage(
                id = it.id,
                role = role,
                content = it.content.orEmpty(),
                attachmentUrls = it.attachmentUrls.orEmpty()
            )
        }
    }

    suspend fun deleteMessage(id: Long): Result<Unit> = runCatching {
        val resp = aiApi.deleteMessage(id)
        if (resp.code != 0) throw IllegalStateException(resp.msg ?: "删除消息失败")
    }

    suspend fun sendMessageSync(
        conversationId: Long,
        content: String,
        attachmentUrls: List<String>
    ): Result<String> = runCatching {
        // An empty attachment list is sent as null rather than as an empty array.
        val resp = aiApi.sendMessage(
            SendMessageRequest(
                conversationId = conversationId,
                content = content,
                attachmentUrls = attachmentUrls.ifEmpty { null }
            )
        )
        if (resp.code != 0) throw IllegalStateException(resp.msg ?: "发送失败")
        // A successful response with no receive part or no content yields an empty string, not a
        // failure.
        resp.data?.receive?.content.orEmpty()
    }

    fun sendMessageStream(
        conversationId: Long,
        content: String,
        attachmentUrls: List<String>,
        callback: SseChatClient.StreamCallback
    ): Call {
        // Builds the same request as sendMessageSync, but checks no response code and wraps
        // nothing in Result.
        return sseChatClient.sendStream(
            payload = SendMessageRequest(
                conversationId = conversationId,
                content = content,
                attachmentUrls = attachmentUrls.ifEmpty { null }
            ),
            callback = callback
        )
    }
}
