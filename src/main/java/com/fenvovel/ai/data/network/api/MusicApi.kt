/*
 * Declares the Retrofit endpoints for AI music: reading config, paging the user's records,
 * generating, and fetching or deleting one record by id.
 */
package com.fenvovel.ai.data.network.api

import com.fenvovel.ai.data.network.dto.CommonResult
import com.fenvovel.ai.data.network.dto.MusicConfigDto
import com.fenvovel.ai.data.network.dto.MusicGenerateRequest
import com.fenvovel.ai.data.network.dto.MusicRecordDto
import com.fenvovel.ai.data.network.dto.PageResult
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** AI 音乐。 */
interface MusicApi {
    @GET("ai/music/config")
    suspend fun getConfig(): CommonResult<MusicConfigDto>

    /**
     * By default this asks for the first page, pageNo 1, with 20 records.
     */
    @GET("ai/music/my-page")
    suspend fun getMyPage(
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): CommonResult<PageResult<MusicRecordDto>>

    /**
     * Generation returns a list of Long values in data rather than a single one, so callers must
     * handle several.
     */
    @POST("ai/music/generate")
    suspend fun generate(
        @Body body: MusicGenerateRequest,
    ): CommonResult<List<Long>>

    @GET("ai/music/get-my")
    suspend fun getMy(
        @Query("id") id: Long,
    ): CommonResult<MusicRecordDto>

    @DELETE("ai/music/delete-my")
    suspend fun deleteMy(
        @Query("id") id: Long,
    ): CommonResult<Boolean>
}
