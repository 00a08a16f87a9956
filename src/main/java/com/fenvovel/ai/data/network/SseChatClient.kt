/*
 * Streams an AI chat reply: sendStream posts the request as JSON with the stored token, then reads
 * the text/event-stream body line by line on OkHttp's callback thread. Each data payload is parsed
 * as a CommonResult, and its content fragment is passed to the StreamCallback. A 401 result also
 * clears the TokenStore and calls onUnauthorized.
 */
package com.fenvovel.ai.data.network

import com.fenvovel.ai.BuildConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenvovel.ai.data.local.TokenStore
import com.fenvovel.ai.data.network.dto.CommonResult
import com.fenvovel.ai.data.network.dto.SendMessageRequest
import com.fenvovel.ai.data.network.dto.SendMessageResponse
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * AI 对话 SSE 客户端：POST send-stream 订阅 text/event-stream。
 */
class SseChatClient(
    private val okHttpClient: OkHttpClient,
    private val gson: Gson,
    private val tokenStore: TokenStore,
    private val onUnauthorized: () -> Unit,
) {
    /**
     * Callbacks run on OkHttp's background thread, not the caller's. onDelta may fire many times
     * before onDone or onError ends the stream.
     */
    interface StreamCallback {
        fun onDelta(delta: String)

        fun onDone()

        fun onError(error: Throwable)
    }

    /**
     * Returns the enqueued Call at once so the caller can cancel it; results arrive only through
     * callback.
     */
    fun sendStream(
        payload: SendMessageRequest,
        callback: StreamCallback,
    ): Call {
        val jsonBody = gson.toJson(payload)
        val mediaType = "application/json;charset=UTF-8".toMediaType()
        val body = jsonBody.toRequestBody(mediaType)

        // Uses the cached token if present; otherwise it blocks the calling thread until the
        // suspending load finishes.
        val token = tokenStore.peekAccessToken() ?: runBlocking { tokenStore.getAccessToken() }
        // Trailing slashes are dropped, so "host/api/" joins as
        // "host/api/ai/chat/message/send-stream".
        val baseUrl = BuildConfig.API_BASE_URL.trimEnd('/')

        val request =
            Request.Builder()
                .url("$baseUrl/ai/chat/message/send-stream")
                .post(body)
                .header("Accept", "text/event-stream")
                .header("Content-Type", "application/json;charset=UTF-8")
                .header("tenant-id", BuildConfig.TENANT_ID)
                .header("terminal", "31")
                .apply {
                    AuthHeaders.authorizationValue(token)?.let { header("Authorization", it) }
                }
                .build()

        val call = okHttpClient.newCall(request)
        call.enqueue(
            object : Callback {
                override fun onFailure(
                    call: Call,
                    e: IOException,
                ) {
                    callback.onError(e)
                }

                override fun onResponse(
                    call: Call,
                    response: Response,
                ) {
                    // The response is closed here because this path returns before the try block,
                    // so the finally block below is never reached.
                    if (!response.isSuccessful) {
                        callback.onError(IllegalStateException("SSE HTTP ${response.code}"))
                        response.close()
                        return
                    }
                    val source = response.body?.source()
                    if (source == null) {
                        callback.onError(IllegalStateException("Empty SSE body"))
                        response.close()
                        return
                    }
                    try {
                        while (!source.exhausted()) {
                            val line = source.readUtf8Line() ?: break
                            val trimmed = line.trim()
                            if (trimmed.isEmpty()) continue
                            // Other SSE lines, such as event: or id:, are ignored.
                            if (!trimmed.startsWith("data:")) continue
                            val json = trimmed.removePrefix("data:").trim()
                            // A [DONE] marker is skipped rather than treated as the end, so
                            // completion still waits for the server to close the body.
                            if (json.isEmpty() || json == "[DONE]") continue

                            val resultType =
                                TypeToken.getParameterized(CommonResult::class.java, SendMessageResponse::class.java).type
                            // Each payload must be a full CommonResult JSON object; malformed JSON
                            // throws and is reported by the catch below.
                            val result: CommonResult<SendMessageResponse> = gson.fromJson(json, resultType)
                            // Stops reading without calling onDone; the finally block still closes
                            // the response.
                            if (result.code == 401) {
                                runBlocking { tokenStore.clear() }
                                onUnauthorized()
                                callback.onError(IllegalStateException(result.msg ?: "账号未登录"))
                                return
                            }
                            if (result.code != 0) {
                                callback.onError(IllegalStateException(result.msg ?: "AI 服务异常"))
                                return
                            }
                            // Example: {"code":0,"data":{"receive":{"content":"Hi"}}} delivers
                            // "Hi". A missing data, receive or content gives an empty chunk, which
                            // is dropped.
                            val chunk = result.data?.receive?.content ?: ""
                            if (chunk.isNotEmpty()) {
                                callback.onDelta(chunk)
                            }
                        }
                        callback.onDone()
                    } catch (e: Exception) {
                        // Read errors, including those from a cancelled call, and parse failures
                        // end in onError.
                        callback.onError(e)
                    } finally {
                        response.close()
                    }
                }
            },
        )
        return call
    }
}
