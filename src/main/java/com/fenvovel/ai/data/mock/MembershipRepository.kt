/*
 * Defines the source that supplies the list of membership plans.
 */
package com.fenvovel.ai.data.mock

interface MembershipRepository {
    fun getPlans(): List<MembershipPlan>
}
