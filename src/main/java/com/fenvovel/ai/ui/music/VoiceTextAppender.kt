/*
 * Hands each received string to the view model's appendVoiceText call.
 */
package com.fenvovel.ai.ui.music

internal class VoiceTextAppender(
    private val viewModel: MusicEmployeeViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.appendVoiceText(text)
    }
}
