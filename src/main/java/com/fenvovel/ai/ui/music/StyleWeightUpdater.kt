/*
 * Passes every style weight Float to the view model without clamping it.
 */
package com.fenvovel.ai.ui.music

private class StyleWeightUpdater(
    private val viewModel: MusicEmployeeViewModel,
) : (Float) -> Unit {
    override fun invoke(weight: Float) {
        viewModel.updateStyleWeight(weight)
    }
}
