package com.fenvovel.ai.ui.home

/** 权限结果回调，不需要额外处理 */
object HomeContentPermissionResult : (Map<String, Boolean>) -> Unit {
    /**
     * Grant results are ignored, so denied permissions get no handling here.
     */
    override fun invoke(permissions: Map<String, Boolean>) {
    }
}
