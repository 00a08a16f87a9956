/*
 * Writes the bound plan's id into the shared selection state when invoked, so Compose readers of
 * that state recompose.
 */
package com.fenvovel.ai.ui.subscribe

import androidx.compose.runtime.MutableState
import com.fenvovel.ai.data.mock.MembershipPlan

private class SelectPlanAction(
    private val plan: MembershipPlan,
    private val selectedPlanIdState: MutableState<String>,
) : Function0<Unit> {

    override fun invoke() {
        selectedPlanIdState.value = plan.id
    }
}
