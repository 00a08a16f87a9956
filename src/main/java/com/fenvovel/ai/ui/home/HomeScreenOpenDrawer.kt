/*
 * Suspending callback that opens the side drawer; it must run inside a coroutine because
 * DrawerState.open suspends.
 */
package com.fenvovel.ai.ui.home

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/** 打开侧边抽屉 */
class HomeScreenOpenDrawer(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
