/*
 * Holds user profile fields and derives a membership subtitle from them.
 */
package com.fenvovel.ai.data.mock

data class UserInfo(
    val name: String,
    val account: String,
    val avatar: String? = null,
    val points: Int = 0,
    val levelName: String = "",
    val expireDate: String = "",
    val appVersion: String = ""
) {
    /**
     * Recomputed on every read. A non-blank expireDate wins over levelName, and when both are
     * blank the subtitle falls through to the not-activated text.
     */
    val membershipSubtitle: String
        get() = when {
            expireDate.isNotBlank() -> "到期时间: $expireDate"
            levelName.isNotBlank() -> "会员等级: $levelName"
            else -> "到期时间: 未开通"
        }
}
