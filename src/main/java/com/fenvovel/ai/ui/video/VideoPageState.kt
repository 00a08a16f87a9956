/*
 * The phases of the page: idle, generating a video, and showing the result.
 */
package com.fenvovel.ai.ui.video

enum class VideoPageState {
    Idle,
    Generating,
    Result,
}
