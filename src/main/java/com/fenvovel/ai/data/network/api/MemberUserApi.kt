/*
 * Declares one parameterless endpoint that fetches member user info wrapped in CommonResult.
 */
package com.fenvovel.ai.data.network.api

import com.fenvovel.ai.data.network.dto.CommonResult
import com.fenvovel.ai.data.network.dto.MemberUserInfoDto
import retrofit2.http.GET

interface MemberUserApi {
    @GET("member/user/get")
    suspend fun getUserInfo(): CommonResult<MemberUserInfoDto>
}
