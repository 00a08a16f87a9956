/*
 * Adds tenant, terminal and bearer-token headers to each outgoing request, then checks each
 * response for an unauthorized result. Such a result is detected by HTTP status or by a JSON body
 * code of 401; the stored token is then cleared and the injected callback runs. The response is
 * still returned to the caller in either case.
 */
package com.fenvovel.ai.data.network

import com.fenvovel.ai.BuildConfig
import com.google.gson.Gson
import com.fenvovel.ai.data.local.TokenStore
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val tokenStore: TokenStore,
    private val gson: Gson,
    private val onUnauthorized: () -> Unit,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The non-suspending peek is tried first; only when it yields null does the interceptor
        // block its thread on the suspending read.
        val token = tokenStore.peekAccessToken() ?: runBlocking { tokenStore.getAccessToken() }
        val authorization = AuthHeaders.authorizationValue(token)
        val request = chain.request().newBuilder()
            .header("tenant-id", BuildConfig.TENANT_ID)
            .header("terminal", "31")
            .apply {
                if (authorization != null) header("Authorization", authorization)
            }
            .build()
        val response = chain.proceed(request)
        if (response.isUnauthorized()) {
            // The token is cleared before the callback runs, so whatever the callback triggers
            // already sees no stored token.
            runBlocking { tokenStore.clear() }
            onUnauthorized()
        }
        return response
    }

    // Unauthorized either by HTTP status or by a JSON body whose "code" is 401.
    private fun Response.isUnauthorized(): Boolean {
        if (code == UNAUTHORIZED_CODE) return true
        val contentType = header("Content-Type") ?: return false
        if (!contentType.contains("application/json", ignoreCase = true)) return false
        return runCatching {
            // peekBody copies up to 1 MiB without consuming the real body, so downstream readers
            // still get the full response.
            val bodyText = peekBody(MAX_PEEK_BYTES).string()
            // This return leaves isUnauthorized directly, and any parse or read failure falls
            // through to false.
            if (bodyText.isBlank()) return false
            gson.fromJson(bodyText, ApiCodeBody::class.java).code == UNAUTHORIZED_CODE
        }.getOrElse { false }
    }

    private data class ApiCodeBody(val code: Int)

    companion object {
        private const val MAX_PEEK_BYTES = 1024 * 1024L
        private const val UNAUTHORIZED_CODE = 401
    }
}
