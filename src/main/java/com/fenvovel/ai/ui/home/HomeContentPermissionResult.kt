package com.fenvovel.ai.ui.home

import androidx.compose.runtime.MutableState

/** 权限结果回调：授权后执行等待授权的操作 */
class HomeContentPermissionResult(
    private val pendingAction: MutableState<(() -> Unit)?>
) : (Map<String, Boolean>) -> Unit {
    /**
     * The tapped action runs only once every permission it asked for is granted; a denial runs nothing.
     */
    override fun invoke(permissions: Map<String, Boolean>) {
        if (permissions.isNotEmpty() && permissions.values.all { it }) pendingAction.value?.invoke()
    }
}
