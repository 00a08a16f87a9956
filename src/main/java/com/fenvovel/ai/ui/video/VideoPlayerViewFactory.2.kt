package com.fenvovel.ai.ui.video

import android.content.Context
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView

class VideoPlayerViewFactory(private val url: String) : (Context) -> VideoView {
    override fun invoke(context: Context): VideoView {
        val videoView = VideoView(context)
        videoView.setVideoURI(Uri.parse(url))
        val mediaController = MediaController(context)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        // Playback starts only after preparation; looping repeats the clip with no end.
        videoView.setOnPreparedListener { mp ->
            mp.isLooping = true
            videoView.start()
        }
        return videoView
    }
}
