/*
 * Maps a ChatRole to one of nine avatar drawables, first by exact name match and then by the
 * role's sort value, so every role gets some avatar.
 */
package com.fenvovel.ai.ui.common

import com.fenvovel.ai.R
import com.fenvovel.ai.data.model.ChatRole

/**
 * 顾问头像工具。按 ChatRole 的 name 映射到 9 张 drawable，
 * 未匹配时按 sort 回退。
 */
object RoleUiHelper {

    /**
     * Keys must equal ChatRole.name exactly; any other name goes to the sort fallback.
     */
    private val avatarByName: Map<String, Int> = mapOf(
        "总裁决策官" to R.drawable.img_advisor_1,
        "品牌战略定位官" to R.drawable.img_advisor_2,
        "短视频IP策划官" to R.drawable.img_advisor_3,
        "金牌销冠打造官" to R.drawable.img_advisor_4,
        "爆款文案变现官" to R.drawable.img_advisor_5,
        "哈佛超级助理" to R.drawable.img_advisor_6,
        "组织人事官" to R.drawable.img_advisor_7,
        "周易智慧官" to R.drawable.img_advisor_8,
        "法务风控官" to R.drawable.img_advisor_9,
    )

    fun avatarRes(role: ChatRole): Int =
        avatarByName[role.name] ?: fallbackAvatarRes(role.sort)

    /**
     * A sort of 1 to 9 picks the matching image; any other value, such as 0 or 10, gets
     * img_advisor_1.
     */
    fun fallbackAvatarRes(sort: Int): Int = when (sort) {
        1 -> R.drawable.img_advisor_1
        2 -> R.drawable.img_advisor_2
        3 -> R.drawable.img_advisor_3
        4 -> R.drawable.img_advisor_4
        5 -> R.drawable.img_advisor_5
        6 -> R.drawable.img_advisor_6
        7 -> R.drawable.img_advisor_7
        8 -> R.drawable.img_advisor_8
        9 -> R.drawable.img_advisor_9
        else -> R.drawable.img_advisor_1
    }
}
