/*
 * Menu action that closes the more menu by writing false to shared state, then starts a new
 * conversation on the view model.
 */
package com.fenvovel.ai.ui.music

import androidx.compose.runtime.MutableState

private class NewConversationAction(
    private val viewModel: MusicEmployeeViewModel,
    private val showMoreMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowMoreMenu(showMoreMenu, false)
        viewModel.newConversation()
    }
}

/**
 * Compose recomposes any reader of this MutableState after the write.
 */
private fun setShowMoreMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
