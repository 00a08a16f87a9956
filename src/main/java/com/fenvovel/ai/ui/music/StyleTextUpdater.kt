/*
 * Forwards each style text change to the view model unchanged.
 */
package com.fenvovel.ai.ui.music

private class StyleTextUpdater(
    private val viewModel: MusicEmployeeViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateStyleText(text)
    }
}
