/*
 * Builds a VideoView for a fixed URL with standard playback controls, and the video plays once,
 * starting automatically after preparation.
 */
package com.fenvovel.ai.ui.video

import android.content.Context
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView

/** AndroidView 构造工厂：创建已配好 URL 的 VideoView */
class VideoPlayerViewFactory(
    private val url: String,
) : Function1<Context, VideoView> {
    override fun invoke(context: Context): VideoView = VideoView(context).apply {
        setVideoURI(Uri.parse(url))
        val controller = MediaController(context)
        // Anchoring the controller to the view itself positions the control bar over the video.
        controller.setAnchorView(this)
        setMediaController(controller)
        setOnPreparedListener { player ->
            // 不循环播放，准备完成后自动开始
            player.isLooping = false
            start()
        }
    }
}
