/*
 * Adapts a tag callback so each music style tag passed in is toggled in the view model.
 */
package com.fenvovel.ai.ui.music

import com.fenvovel.ai.data.model.MusicStyleTag

private class StyleTagToggler(
    private val viewModel: MusicEmployeeViewModel,
) : (MusicStyleTag) -> Unit {
    override fun invoke(tag: MusicStyleTag) {
        viewModel.toggleStyleTag(tag)
    }
}
