/*
 * Provides a second parameterless callback that ignores its call and returns Unit.
 */
package com.fenvovel.ai.ui.subscribe

private object SubscribeNoOpAction2 : Function0<Unit> {

    override fun invoke() = Unit
}
