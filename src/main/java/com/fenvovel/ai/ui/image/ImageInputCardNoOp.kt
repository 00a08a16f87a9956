package com.fenvovel.ai.ui.image

/** Default action that does nothing. */
internal object ImageInputCardNoOp : () -> Unit {
    /**
     * Empty body, so calling it has no effect.
     */
    override fun invoke() {}
}
