/*
 * Builds a VideoView for the given url, for use as a view factory.
 */
package com.fenvovel.ai.ui.chat

import android.content.Context
import android.widget.VideoView

internal class ChatAttachmentVideoPlayerView(private val url: String) : (Context) -> VideoView {
    override fun invoke(ctx: Context): VideoView {
        return VideoView(ctx).apply {
            setVideoPath(url)
            // Playback starts by itself once the media is prepared, with no separate play call.
            setOnPreparedListener { it.start() }
        }
    }
}
