/*
 * Sets the shared show-player flag to false, hiding the video player.
 */
package com.fenvovel.ai.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatAttachmentVideoHidePlayer(private val showPlayer: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPlayer.value = false
    }
}
