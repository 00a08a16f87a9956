/*
 * Adapts a Float callback so that each creativity value goes straight to the view model.
 */
package com.fenvovel.ai.ui.music

private class CreativityUpdater(
    private val viewModel: MusicEmployeeViewModel,
) : (Float) -> Unit {
    override fun invoke(creativity: Float) {
        viewModel.updateCreativity(creativity)
    }
}
