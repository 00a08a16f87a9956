/*
 * Declares the member login and token refresh endpoints; both return a LoginResponse inside
 * CommonResult.
 */
package com.fenvovel.ai.data.network.api

import com.fenvovel.ai.data.network.dto.CommonResult
import com.fenvovel.ai.data.network.dto.LoginRequest
import com.fenvovel.ai.data.network.dto.LoginResponse
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApi {
    @POST("member/auth/login")
    suspend fun login(
        @Body body: LoginRequest,
    ): CommonResult<LoginResponse>

    /**
     * The refresh token is sent as a query parameter, not in the request body.
     */
    @POST("member/auth/refresh-token")
    suspend fun refreshToken(
        @Query("refreshToken") refreshToken: String,
    ): CommonResult<LoginResponse>
}
