/*
 * Holds a quick action's label, preset message, emoji and optional subtitle.
 */
package com.fenvovel.ai.ui.common

data class QuickAction(
    val label: String,
    val presetMessage: String,
    val emoji: String = "😊",
    val subtitle: String? = null  // 副标题，可为 null
)
