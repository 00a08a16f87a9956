/*
 * Marks a streamed assistant reply finished, on the main thread via mainHandler.
 */
package com.fenvovel.ai.ui.home

internal fun HomeViewModel.finishStreamingOnMain(assistantIndex: Int, onDone: () -> Unit = {}) {
    mainHandler.post {
        isStreaming = false
        activeStreamCall = null
        // The bounds check skips the copy if the list shrank meanwhile, but onDone still runs.
        if (assistantIndex in messages.indices) {
            val message = messages[assistantIndex]
            messages[assistantIndex] = message.copy(isStreaming = false)
        }
        onDone()
    }
}
