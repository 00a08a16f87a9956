/*
 * Declares a multipart upload that sends one file part plus a directory text part and returns a
 * String inside CommonResult.
 */
package com.fenvovel.ai.data.network.api

import com.fenvovel.ai.data.network.dto.CommonResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface FileApi {
    @Multipart
    @POST("infra/file/upload")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part,
        @Part("directory") directory: RequestBody,
    ): CommonResult<String>
}
