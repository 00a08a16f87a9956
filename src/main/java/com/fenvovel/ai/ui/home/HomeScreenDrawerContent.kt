/*
 * Binds SideDrawer's callbacks to HomeViewModel actions for the home screen's side drawer.
 * Choosing a role, conversation or employee updates the view model, then closes the drawer in a
 * coroutine on the given scope, because DrawerState.close suspends. Deleting a conversation leaves
 * the drawer open, and avatar and subscribe taps reload user info before raising their visibility
 * flag.
 */
package com.fenvovel.ai.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 侧边抽屉内容：选择后关闭抽屉 */
class HomeScreenDrawerContent(
    private val viewModel: HomeViewModel,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) {
    /**
     * As a ColumnScope extension, it can only be called from inside a column-based drawer sheet.
     */
    @Composable
    fun ColumnScope.Content() {
        SideDrawer(
            viewModel = viewModel,
            currentConversationId = viewModel.currentConversationId,
            onRoleClick = { role ->
                viewModel.selectRole(role)
                scope.launch { drawerState.close() }
            },
            onConversationClick = { conv ->
                viewModel.selectConversation(conv)
                scope.launch { drawerState.close() }
            },
            onConversationDelete = { conv ->
                viewModel.deleteConversation(conv)
            },
            onAvatarClick = {
                viewModel.loadUserInfo()
                viewModel.showAccountDialog = true
            },
            onSubscribeClick = {
                viewModel.loadUserInfo()
                viewModel.showSubscribePage = true
            },
            onEmployeeClick = { employee ->
                viewModel.onEmployeeClick(employee)
                scope.launch { drawerState.close() }
            }
        )
    }
}
