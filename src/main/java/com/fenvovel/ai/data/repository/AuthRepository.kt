/*
 * Logs in through the API and keeps the returned access and refresh tokens in TokenStore, which
 * logout clears and isLoggedIn checks.
 */
package com.fenvovel.ai.data.repository

import com.fenvovel.ai.data.local.TokenStore
import com.fenvovel.ai.data.network.api.AuthApi
import com.fenvovel.ai.data.network.dto.LoginRequest

class AuthRepository(
    private val authApi: AuthApi,
    private val tokenStore: TokenStore
) {
    suspend fun login(mobile: String, password: String): Result<Unit> = runCatching {
        val response = authApi.login(LoginRequest(mobile, password))
        if (response.code != 0 || response.data == null) {
            // A nonzero code or missing data makes the Result fail with the server's message, or
            // with a fixed fallback text when msg is null.
            throw IllegalStateException(response.msg ?: "登录失败")
        }
        tokenStore.saveTokens(response.data.accessToken, response.data.refreshToken)
    }

    suspend fun logout() {
        tokenStore.clear()
    }

    suspend fun isLoggedIn(): Boolean = tokenStore.hasToken()
}
