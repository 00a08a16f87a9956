/*
 * Describes a membership plan, where priceYuan is preformatted display text rather than a number.
 */
package com.fenvovel.ai.data.mock

data class MembershipPlan(
    val id: String,
    val name: String,
    val priceYuan: String
)
