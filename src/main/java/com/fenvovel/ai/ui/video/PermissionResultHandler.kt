/*
 * Supplies a permission-result callback that receives the name-to-granted map and ignores it.
 */
package com.fenvovel.ai.ui.video

/** 权限结果回调：无需额外处理 */
private object PermissionResultHandler : Function1<Map<String, Boolean>, Unit> {
    override fun invoke(result: Map<String, Boolean>) = Unit
}
