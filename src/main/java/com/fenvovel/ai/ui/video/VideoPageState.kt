package com.fenvovel.ai.ui.video

/**
 * Private at top level, so only this file can reference these phases.
 */
private enum class VideoPageState {
    Idle,
    Generating,
    Result,
}
