/*
 * Returns one fixed UserInfo whose avatar and levelName keep their defaults, so membershipSubtitle
 * shows the expiry line.
 */
package com.fenvovel.ai.data.mock

object MockUserRepository : UserRepository {

    override fun getUserInfo(): UserInfo {
        return UserInfo(
            name = "李四",
            account = "13000000000",
            points = 13250,
            expireDate = "2026-06-25",
            appVersion = "v1.0.7"
        )
    }
}
