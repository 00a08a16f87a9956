/*
 * Declares the Retrofit endpoints for AI chat: listing chat roles, creating, listing and deleting
 * conversations, reading a conversation's messages, and sending or deleting a message. Every call
 * suspends and returns the server's CommonResult wrapper, whose code and msg the caller has to
 * check. Paths are relative, so they resolve against the Retrofit base URL.
 */
package com.fenvovel.ai.data.network.api

import com.fenvovel.ai.data.network.dto.ChatMessageDto
import com.fenvovel.ai.data.network.dto.ChatRoleDto
import com.fenvovel.ai.data.network.dto.CommonResult
import com.fenvovel.ai.data.network.dto.ConversationDto
import com.fenvovel.ai.data.network.dto.CreateConversationRequest
import com.fenvovel.ai.data.network.dto.PageResult
import com.fenvovel.ai.data.network.dto.SendMessageRequest
import com.fenvovel.ai.data.network.dto.SendMessageResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AiApi {
    /**
     * By default this asks for the first page of 20 public roles in a fixed category; callers pass
     * pageNo to fetch further pages.
     */
    @GET("ai/chat-role/my-page")
    suspend fun getRolePage(
        @Query("publicStatus") publicStatus: Boolean = true,
        @Query("category") category: String = "锦囊AI九大军师",
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): CommonResult<PageResult<ChatRoleDto>>

    @GET("ai/chat/conversation/my-list")
    suspend fun getConversationList(): CommonResult<List<ConversationDto>>

    @POST("ai/chat/conversation/create-my")
    suspend fun createConversation(
        @Body body: CreateConversationRequest,
    ): CommonResult<Long>

    @GET("ai/chat/message/list-by-conversation-id")
    suspend fun getMessageList(
        @Query("conversationId") conversationId: Long,
    ): CommonResult<List<ChatMessageDto>>

    /**
     * Takes the same request type as SseChatClient.sendStream but returns a single
     * SendMessageResponse instead of a stream of deltas.
     */
    @POST("ai/chat/message/send")
    suspend fun sendMessage(
        @Body body: SendMessageRequest,
    ): CommonResult<SendMessageResponse>

    @DELETE("ai/chat/message/delete")
    suspend fun deleteMessage(
        @Query("id") id: Long,
    ): CommonResult<Boolean>

    @DELETE("ai/chat/conversation/delete-my")
    suspend fun deleteConversation(
        @Query("id") id: Long,
    ): CommonResult<Boolean>
}
