/*
 * Returns two fixed membership plans, monthly then yearly, from a stateless singleton.
 */
package com.fenvovel.ai.data.mock

object MockMembershipRepository : MembershipRepository {

    override fun getPlans(): List<MembershipPlan> {
        // Prices are display strings, so any arithmetic must parse them first.
        return listOf(
            MembershipPlan(
                id = "monthly",
                name = "月度会员",
                priceYuan = "¥ 268.00"
            ),
            MembershipPlan(
                id = "yearly",
                name = "年度会员",
                priceYuan = "¥ 2680.00"
            )
        )
    }
}
