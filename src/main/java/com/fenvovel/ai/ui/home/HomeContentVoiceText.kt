/*
 * Passes each voice text string to HomeViewModel.appendVoiceText, which appends it to the input.
 */
package com.fenvovel.ai.ui.home

/** 语音文本回调，追加到输入内容 */
class HomeContentVoiceText(
    private val viewModel: HomeViewModel
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.appendVoiceText(text)
    }
}
