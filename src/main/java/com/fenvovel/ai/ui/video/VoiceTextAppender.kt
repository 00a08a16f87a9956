/*
 * Forwards each recognized text string unchanged to the view model's appendVoiceText.
 */
package com.fenvovel.ai.ui.video

/** 语音识别得到的文本追加到输入框 */
internal class VoiceTextAppender(
    private val viewModel: VideoEmployeeViewModel,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        viewModel.appendVoiceText(text)
    }
}
