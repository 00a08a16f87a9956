/*
 * Holds the settings for one video generation and renders them as a one-line summary in Chinese.
 * fromRecord rebuilds settings from a saved record and fills any missing field with a default.
 */
package com.fenvovel.ai.ui.video

import com.fenvovel.ai.data.model.VideoMode
import com.fenvovel.ai.data.model.VideoRecord

data class VideoGenerationParams(
    val ratio: String,
    val mode: VideoMode,
    val duration: Int,
    val resolution: String,
    val bgmEnabled: Boolean,
    val hasFirstFrame: Boolean,
    val hasLastFrame: Boolean,
    val hasRefImage: Boolean = false,
    val hasRefVideo: Boolean = false,
) {
    fun toSummaryText(): String {
        val parts = mutableListOf<String>()
        parts += "视频尺寸: $ratio"
        parts += "生成模式: ${if (mode == VideoMode.FRAME) "首尾帧模式" else "参考图模式"}"
        parts += "视频时长: ${duration}秒"
        parts += "分辨率: $resolution"
        parts += "有声视频: ${if (bgmEnabled) "是" else "否"}"
        // Only the uploads that belong to the chosen mode are listed. The flags for the other mode
        // are ignored even when they are true.
        if (mode == VideoMode.FRAME) {
            if (hasFirstFrame) parts += "首帧图片: 已上传"
            if (hasLastFrame) parts += "尾帧图片: 已上传"
        } else {
            if (hasRefImage) parts += "参考图: 已上传"
            if (hasRefVideo) parts += "参考视频: 已上传"
        }
        // The parts are joined with a full-width semicolon, for example "视频尺寸: 16:9；生成模式: 首尾帧模式".
        return parts.joinToString("；")
    }

    companion object {
        fun fromRecord(record: VideoRecord): VideoGenerationParams {
            val ratio = record.ratio ?: "16:9"
            // A null or unrecognised mode string matches no entry, so the mode falls back to
            // FRAME.
            val mode = VideoMode.entries.firstOrNull { it.value == record.mode } ?: VideoMode.FRAME
            val duration = record.duration ?: 4
            val resolution = record.resolution ?: "480p"
            // bgmEnabled is always true and every upload flag is false, whatever the record holds.
            return VideoGenerationParams(
                ratio = ratio,
                mode = mode,
                duration = duration,
                resolution = resolution,
                bgmEnabled = true,
                hasFirstFrame = false,
                hasLastFrame = false,
            )
        }
    }
}
