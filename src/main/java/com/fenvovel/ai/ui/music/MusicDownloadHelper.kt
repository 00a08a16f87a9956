package com.fenvovel.ai.ui.music

import android.content.Context
import android.provider.MediaStore
import com.fenvovel.ai.ui.common.MediaStoreWriter
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** 音乐下载保存到系统存储助手（基于 MediaStore） */
object MusicDownloadHelper {

    private val client = OkHttpClient()

    /**
     * 将远程音频文件保存到系统存储（Music/Downloads 目录）。
     * @return Result.success 表示写入成功；failure 包含错误原因
     */
    suspend fun downloadToStorage(context: Context, url: String, fileName: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Any exception, including the IOExceptions below, becomes a failed Result instead of
        // propagating.
        runCatching {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("下载失败(${response.code})")
            }

            val body = response.body ?: throw IOException("音频内容为空")
            // The whole file is held in memory before anything is written.
            val data = body.bytes()
            // Drops parameters, e.g. "audio/mpeg; charset=..." becomes "audio/mpeg". MediaStore
            // rejects types the platform does not know (e.g. "audio/wav"), so those fall back to
            // the type of the URL's extension; with neither, the type defaults to MP3.
            val types = MimeTypeMap.getSingleton()
            val mime = body.contentType()?.toString()?.substringBefore(";")?.takeIf(types::hasMimeType)
                ?: types.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)) ?: "audio/mpeg"

            MediaStoreWriter.write(
                context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, fileName, mime, "Music/Downloads", data,
                failure = "无法写入存储",
            )
        }
    }
}
