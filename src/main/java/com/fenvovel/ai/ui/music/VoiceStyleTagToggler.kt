/*
 * Toggles a style tag through the same view model call that StyleTagToggler uses.
 */
package com.fenvovel.ai.ui.music

import com.fenvovel.ai.data.model.MusicStyleTag

private class VoiceStyleTagToggler(
    private val viewModel: MusicEmployeeViewModel,
) : (MusicStyleTag) -> Unit {
    override fun invoke(tag: MusicStyleTag) {
        viewModel.toggleStyleTag(tag)
    }
}
