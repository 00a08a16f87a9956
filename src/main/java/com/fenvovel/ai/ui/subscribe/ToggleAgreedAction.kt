/*
 * Negates the shared boolean on each call, so two calls restore the starting value.
 */
package com.fenvovel.ai.ui.subscribe

import androidx.compose.runtime.MutableState

private class ToggleAgreedAction(
    private val agreedState: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        agreedState.value = !agreedState.value
    }
}
