/*
 * Maps string mode keys such as "frame" to labelled video modes.
 */
package com.fenvovel.ai.data.model

enum class VideoMode(val value: String, val label: String) {
    FRAME("frame", "首尾帧"),
    REFERENCE("reference", "参考图"),
}
