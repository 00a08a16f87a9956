/*
 * Declares the Retrofit endpoints for AI image generation: reading config, paging the user's
 * records, starting a draw, and fetching or deleting one record by id.
 */
package com.fenvovel.ai.data.network.api

import com.fenvovel.ai.data.network.dto.CommonResult
import com.fenvovel.ai.data.network.dto.ImageConfigDto
import com.fenvovel.ai.data.network.dto.ImageDrawRequest
import com.fenvovel.ai.data.network.dto.ImageRecordDto
import com.fenvovel.ai.data.network.dto.PageResult
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** AI 绘图。 */
interface ImageApi {
    @GET("ai/image/config")
    suspend fun getConfig(): CommonResult<ImageConfigDto>

    /**
     * By default this asks for the first page, pageNo 1, with 20 records.
     */
    @GET("ai/image/my-page")
    suspend fun getMyPage(
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): CommonResult<PageResult<ImageRecordDto>>

    /**
     * Returns a single Long in data, unlike MusicApi.generate, which returns a list.
     */
    @POST("ai/image/draw")
    suspend fun draw(
        @Body body: ImageDrawRequest,
    ): CommonResult<Long>

    @GET("ai/image/get-my")
    suspend fun getMy(
        @Query("id") id: Long,
    ): CommonResult<ImageRecordDto>

    @DELETE("ai/image/delete-my")
    suspend fun deleteMy(
        @Query("id") id: Long,
    ): CommonResult<Boolean>
}
