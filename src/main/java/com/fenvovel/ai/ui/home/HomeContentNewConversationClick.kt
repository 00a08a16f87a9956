/*
 * No-argument callback that starts a new conversation from the home screen's more menu.
 */
package com.fenvovel.ai.ui.home

import androidx.compose.runtime.MutableState

/** 新建对话：先关闭更多菜单 */
class HomeContentNewConversationClick(
    private val viewModel: HomeViewModel,
    private val showMoreMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden before the conversation resets.
        showMoreMenu.value = false
        viewModel.newConversation()
    }
}
