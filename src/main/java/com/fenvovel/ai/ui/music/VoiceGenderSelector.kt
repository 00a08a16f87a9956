package com.fenvovel.ai.ui.music

private class VoiceGenderSelector(
    private val viewModel: MusicEmployeeViewModel,
) : (String) -> Unit {
    /**
     * Gender is passed as a raw string; no validation happens here.
     */
    override fun invoke(p0: String) {
        viewModel.selectVoiceGender(p0)
    }
}
