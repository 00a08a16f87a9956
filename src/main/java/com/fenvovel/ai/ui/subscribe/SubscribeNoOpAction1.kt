/*
 * Declares a parameterless callback whose call does nothing and returns Unit.
 */
package com.fenvovel.ai.ui.subscribe

private object SubscribeNoOpAction1 : Function0<Unit> {

    override fun invoke() = Unit
}
