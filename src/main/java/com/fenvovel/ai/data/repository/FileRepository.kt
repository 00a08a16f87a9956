/*
 * Uploads a local file as a multipart request and returns the string the server sends back in
 * data. Exceptions thrown by the call, and rejected responses, both come back as a failed Result.
 */
package com.fenvovel.ai.data.repository

import com.fenvovel.ai.data.network.api.FileApi
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class FileRepository(
    private val fileApi: FileApi
) {
    suspend fun uploadFile(file: File, mimeType: String?): Result<String> = runCatching {
        val mediaType = mimeType?.toMediaTypeOrNull()
        val requestBody = file.asRequestBody(mediaType)
        val part = MultipartBody.Part.createFormData("file", file.name, requestBody)
        // Empty directory field sent as plain text
        val directory = "".toRequestBody("text/plain".toMediaTypeOrNull())
        val response = fileApi.uploadFile(part, directory)
        // A blank data string also counts as failure, so a successful Result always holds a
        // non-blank value.
        if (response.code != 0 || response.data.isNullOrBlank()) {
            throw IllegalStateException(response.msg ?: "上传失败")
        }
        response.data
    }
}
