package com.fenvovel.ai.ui.home

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// HomeScreen 中的点击回调：在协程中打开侧边抽屉
internal fun homeMenuClick(scope: CoroutineScope, drawerState: DrawerState): () -> Unit = {
    scope.launch { drawerState.open() }
}
