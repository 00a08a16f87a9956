/*
 * Shared do-nothing callback for slots that require a () -> Unit.
 */
package com.fenvovel.ai.ui.home

/** 空操作回调 */
object HomeScreenEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
