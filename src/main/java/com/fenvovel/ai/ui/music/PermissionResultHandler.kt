package com.fenvovel.ai.ui.music

/**
 * Stateless, so a single object instance is shared; results are dropped.
 */
private object PermissionResultHandler : (Map<String, Boolean>) -> Unit {
    override fun invoke(ignored: Map<String, Boolean>) {
        // The permission result is not used.
    }
}
