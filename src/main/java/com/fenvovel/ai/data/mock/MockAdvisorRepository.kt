/*
 * Serves a fixed, in-code catalogue of advisors and digital employees through the
 * AdvisorRepository interface, with no I/O or stored state. Each advisor's avatar points to a
 * compiled drawable resource, so a new entry needs a matching drawable in the app's resources or
 * the build fails.
 */
package com.fenvovel.ai.data.mock

import com.fenvovel.ai.R

/**
 * A singleton object, so every caller shares one instance; it has no fields, so sharing it carries
 * no state between calls.
 */
object MockAdvisorRepository : AdvisorRepository {

    /**
     * Builds a new read-only list of nine advisors on each call, in the order written here, so any
     * screen that shows them in sequence inherits this order. Ids are plain strings and nothing
     * checks them for uniqueness.
     */
    override fun getAdvisors(): List<Advisor> {
        return listOf(
            Advisor(
                id = "ceo",
                name = "锦囊AI「总裁决策官」",
                slogan = "替你站在高处，帮你把“方向选对”。",
                avatarRes = R.drawable.img_advisor_1
            ),
            Advisor(
                id = "brand",
                name = "锦囊AI「品牌战略定位官」",
                slogan = "帮你找准定位，让品牌一击即中。",
                avatarRes = R.drawable.img_advisor_2
            ),
            Advisor(
                id = "video",
                name = "锦囊AI「短视频IP策划官」",
                slogan = "帮你打造爆款短视频IP。",
                avatarRes = R.drawable.img_advisor_3
            ),
            Advisor(
                id = "sales",
                name = "锦囊AI「金牌销冠打造官」",
                slogan = "复制销冠经验，人人都是金牌销售。",
                avatarRes = R.drawable.img_advisor_4
            ),
            Advisor(
                id = "copy",
                name = "锦囊AI「爆款文案变现官」",
                slogan = "让每一句文案都能带来转化。",
                avatarRes = R.drawable.img_advisor_5
            ),
            Advisor(
                id = "assistant",
                name = "锦囊AI「哈佛超级助理」",
                slogan = "像哈佛高材生一样辅佐你。",
                avatarRes = R.drawable.img_advisor_6
            ),
            Advisor(
                id = "hr",
                name = "锦囊AI「组织人事官」",
                slogan = "帮你搭班子、带队伍、定机制。",
                avatarRes = R.drawable.img_advisor_7
            ),
            Advisor(
                id = "zhouyi",
                name = "锦囊AI「周易智慧官」",
                slogan = "用东方智慧为你拨开迷雾。",
                avatarRes = R.drawable.img_advisor_8
            ),
            Advisor(
                id = "legal",
                name = "锦囊AI「法务风控官」",
                slogan = "提前避坑，为你的生意保驾护航。",
                avatarRes = R.drawable.img_advisor_9
            )

        )
    }

    /**
     * Returns three employees, one per EmployeeIconType value. The id "video" also appears in the
     * advisor list, so ids are distinct only within each list.
     */
    override fun getDigitalEmployees(): List<DigitalEmployee> {
        return listOf(
            DigitalEmployee(
                id = "image",
                name = "锦囊AI「图片员工」",
                iconType = EmployeeIconType.IMAGE
            ),
            DigitalEmployee(
                id = "video",
                name = "锦囊AI「视频员工」",
                iconType = EmployeeIconType.VIDEO
            ),
            DigitalEmployee(
                id = "music",
                name = "锦囊AI「音乐员工」",
                iconType = EmployeeIconType.MUSIC
            )
        )
    }
}
