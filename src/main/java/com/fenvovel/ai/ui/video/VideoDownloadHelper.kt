/*
 * Downloads a remote video over HTTP and stores it in the device's video collection through
 * MediaStoreWriter. The whole request runs on the IO dispatcher and inside runCatching, so network
 * errors, a non-2xx status, a missing body and any exception thrown by the writer all come back as
 * a failed Result instead of being thrown.
 */
package com.fenvovel.ai.ui.video

import android.content.Context
import android.provider.MediaStore
import com.fenvovel.ai.ui.common.MediaStoreWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** 视频下载保存到系统相册助手（基于 MediaStore） */
object VideoDownloadHelper {

    /**
     * Every call shares this one client, so its connection pool is reused across downloads.
     */
    private val client = OkHttpClient()

    /**
     * 将远程视频文件保存到系统相册（Movies 目录）。
     * @return Result.success 表示写入成功；failure 包含错误原因
     */
    suspend fun downloadToGallery(context: Context, url: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                // Closing here releases the connection before the error is thrown; on success,
                // bytes() consumes and closes the body.
                response.close()
                throw IOException("下载失败(${response.code})")
            }

            val body = response.body ?: throw IOException("视频内容为空")
            // Reads the entire video into memory, so the file size is limited by available heap.
            val data = body.bytes()
            // For example, "video/webm; codecs=vp9" becomes "video/webm" and then the extension
            // webm; with no content type, both fall back to mp4.
            val mime = body.contentType()?.toString()?.substringBefore(";") ?: "video/mp4"
            val ext = when {
                mime.contains("quicktime") -> "mov"
                mime.contains("webm") -> "webm"
                else -> "mp4"
            }
            // The millisecond timestamp keeps names distinct between saves, giving names such as
            // fenvovel_ai_<millis>.mov.
            val displayName = "fenvovel_ai_${System.currentTimeMillis()}.$ext"

            MediaStoreWriter.write(
                context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, displayName, mime, "Movies/FenvoVelAI", data,
                failure = "无法写入相册",
            )
        }
    }
}
