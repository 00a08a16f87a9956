/*
 * A no-argument callback that calls the given handler with its stored URL.
 */
package com.fenvovel.ai.ui.video

internal class RemoveSubjectImageCallback(
    private val onRemoveSubjectImage: (String) -> Unit,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        onRemoveSubjectImage(url)
    }
}
