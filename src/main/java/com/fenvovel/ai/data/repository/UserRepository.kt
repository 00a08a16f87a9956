/*
 * Fetches the member's profile through MemberUserApi and maps its response into a UserInfo,
 * returning any failure as a Result instead of throwing.
 */
package com.fenvovel.ai.data.repository

import com.fenvovel.ai.BuildConfig
import com.fenvovel.ai.data.mock.UserInfo
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.data.network.api.MemberUserApi

class UserRepository(
    private val memberUserApi: MemberUserApi
) {
    suspend fun loadUserInfo(): Result<UserInfo> {
        return runCatching {
            val response = memberUserApi.getUserInfo()
            // A nonzero code or missing data throws inside runCatching, so callers get
            // Result.failure with the server msg or the fallback text.
            if (response.code != 0 || response.data == null) {
                error(response.msg ?: "加载用户信息失败")
            }
            val dto = response.data

            // The name falls back from the trimmed nickname to the trimmed mobile, then to a fixed
            // label; a nickname of "  " counts as empty.
            val displayName = dto.nickname?.trim().orEmpty().ifEmpty {
                dto.mobile?.trim().orEmpty().ifEmpty { "用户" }
            }
            val avatar = MediaUrlResolver.resolve(dto.avatar)
            // Missing points become 0, and the app version comes from the build rather than the
            // server.
            val point = dto.point ?: 0
            val levelName = dto.level?.name?.trim().orEmpty()

            UserInfo(
                name = displayName,
                account = dto.mobile?.trim().orEmpty(),
                avatar = avatar,
                points = point,
                levelName = levelName,
                appVersion = "v${BuildConfig.VERSION_NAME}"
            )
        }
    }
}
