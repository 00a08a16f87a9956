/*
 * Declares the Retrofit endpoints for AI video: reading config, paging the user's records,
 * generating, and fetching or deleting one record by id.
 */
package com.fenvovel.ai.data.network.api

import com.fenvovel.ai.data.network.dto.CommonResult
import com.fenvovel.ai.data.network.dto.PageResult
import com.fenvovel.ai.data.network.dto.VideoConfigDto
import com.fenvovel.ai.data.network.dto.VideoGenerateRequest
import com.fenvovel.ai.data.network.dto.VideoRecordDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** AI 视频。 */
interface VideoApi {
    @GET("ai/video/config")
    suspend fun getConfig(): CommonResult<VideoConfigDto>

    /**
     * By default this asks for the first page, pageNo 1, with 20 records.
     */
    @GET("ai/video/my-page")
    suspend fun getMyPage(
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): CommonResult<PageResult<VideoRecordDto>>

    /**
     * Returns one Long in data, like ImageApi.draw and unlike the list returned by
     * MusicApi.generate.
     */
    @POST("ai/video/generate")
    suspend fun generate(
        @Body body: VideoGenerateRequest,
    ): CommonResult<Long>

    @GET("ai/video/get-my")
    suspend fun getMy(
        @Query("id") id: Long,
    ): CommonResult<VideoRecordDto>

    @DELETE("ai/video/delete-my")
    suspend fun deleteMy(
        @Query("id") id: Long,
    ): CommonResult<Boolean>
}
