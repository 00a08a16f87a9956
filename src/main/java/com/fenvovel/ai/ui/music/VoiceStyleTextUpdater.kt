/*
 * Sends voice style text to updateStyleText, the same target that StyleTextUpdater uses.
 */
package com.fenvovel.ai.ui.music

private class VoiceStyleTextUpdater(
    private val viewModel: MusicEmployeeViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateStyleText(text)
    }
}
