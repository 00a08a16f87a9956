/*
 * Forwards the voice gender string to the view model as given.
 */
package com.fenvovel.ai.ui.music

private class VoiceGenderSelector(
    private val viewModel: MusicEmployeeViewModel,
) : (String) -> Unit {
    override fun invoke(gender: String) {
        viewModel.selectVoiceGender(gender)
    }
}
