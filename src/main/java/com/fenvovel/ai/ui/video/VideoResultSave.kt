/*
 * Runs the download and reports the outcome in a short toast, showing the exception's message when
 * there is one.
 */
package com.fenvovel.ai.ui.video

import android.content.Context
import android.widget.Toast

/** 保存视频到系统相册的流程封装 */
suspend fun saveVideoToGallery(context: Context, url: String) {
    VideoDownloadHelper.downloadToGallery(context, url).fold(
        onSuccess = { Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show() },
        onFailure = {
            Toast.makeText(context, it.message ?: "保存失败", Toast.LENGTH_SHORT).show()
        },
    )
}
