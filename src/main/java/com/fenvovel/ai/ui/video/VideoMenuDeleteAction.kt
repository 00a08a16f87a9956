/*
 * Menu delete action that hides the menu first and then calls onDelete, so the menu is already
 * closed when the deletion runs.
 */
package com.fenvovel.ai.ui.video

import androidx.compose.runtime.MutableState

class VideoMenuDeleteAction(
    private val onDelete: () -> Unit,
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        onDelete()
    }
}
