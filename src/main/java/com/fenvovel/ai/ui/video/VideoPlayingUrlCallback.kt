/*
 * Stores the URL passed in as the currently playing URL in shared state.
 */
package com.fenvovel.ai.ui.video

import androidx.compose.runtime.MutableState

class VideoPlayingUrlCallback(private val playingUrl: MutableState<String?>) : (String) -> Unit {
    override fun invoke(url: String) {
        playingUrl.value = url
    }
}
