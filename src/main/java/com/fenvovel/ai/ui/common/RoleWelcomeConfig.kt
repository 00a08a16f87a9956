/*
 * Maps numeric role ids to fixed welcome-screen content and resolves that content for a given
 * role. A private immutable map holds hand-written RoleWelcomeUi entries for ids 9001 through
 * 9009. Each entry sets taglines and may set a layout, greeting bubble, template hint or quick
 * actions; anything left out takes the RoleWelcomeUi defaults. forRole is the lookup entry point:
 * it returns the mapped entry, or builds a minimal one from a caller-supplied description when the
 * id is not in the map.
 */
package com.fenvovel.ai.ui.common

/**
 * 角色欢迎页配置（按 roleId 差异化）
 */
object RoleWelcomeConfig {

    /**
     * Entries that pass no layout argument, such as 9001 and 9006, get WelcomeLayout.SIMPLE and an
     * empty quick-action list from the data class defaults.
     */
    private val configs: Map<Long, RoleWelcomeUi> = mapOf(
        9001L to RoleWelcomeUi(
            taglines = listOf("替你站在高处，帮你把方向选对。"),
        ),
        9002L to RoleWelcomeUi(
            taglines = listOf("战略定生死，差异化降维打击。"),
            greetingBubble = "你好，我是品牌战略定位官。我可以帮助老板、创业者或任何行业的团队，找到独一无二的品牌位置。请告诉我：你所在的行业是什么？你的目标客户是谁？你目前面临的最大挑战是什么？",
            layout = WelcomeLayout.GREETING_BUBBLE,
        ),
        9003L to RoleWelcomeUi(
            taglines = listOf("从0开始，也能作出属于你的短视频获客系统。"),
            quickActions = listOf(
                QuickAction("行业/领域IP模式", "行业/领域IP模式"),
                QuickAction("个人IP模式", "个人IP模式"),
            ),
            layout = WelcomeLayout.DUAL_BUTTONS,
        ),
        9004L to RoleWelcomeUi(
            taglines = listOf("销冠制造机"),
            greetingBubble = "你好，我是你的「金牌销冠打造官」。把客户情况发给我就行。我会自动判断信息是否完整：信息够，直接生成成交话术；信息不够，需要你补充最关键项。",
            templateHint = "建议你这样发：\n产品 + 价格 + 客户是谁 + 客户说了什么 + 你想让客户下一步做什么",
            layout = WelcomeLayout.GREETING_BUBBLE,
        ),
        9005L to RoleWelcomeUi(
            taglines = listOf(
                "把你的价值，直接说进客户心里。",
                "不是写文案 | 而是把专业 -> 欲望 | 把卖点 -> 行动",
                "每一句话，都在为成交服务。",
            ),
            quickActions = listOf(
                QuickAction("开始吧", "开始吧"),
            ),
            layout = WelcomeLayout.SINGLE_BUTTON,
        ),
        9006L to RoleWelcomeUi(
            taglines = listOf(
                "你的世界级「外脑」。",
                "快速理解复杂问题 | 用一流思维拆解商业 | 把混乱直接变成清晰",
                "把认知拉到新高度，直接把企业天花板抬高。",
            ),
        ),
        9007L to RoleWelcomeUi(
            taglines = listOf(
                "把对的人，放在对的位置",
                "功能：识人 | 用人 | 留人 | 定责",
                "效果：团队不靠盯，组织也能自己往前跑。",
            ),
            quickActions = listOf(
                QuickAction("/启动!", "/启动!"),
            ),
            layout = WelcomeLayout.SINGLE_BUTTON,
        ),
        9008L to RoleWelcomeUi(
            taglines = listOf(
                "不是只看吉凶，而是帮你看懂节奏、看清时机、走稳周期",
                "顺势判断 | 节奏把控 | 进退有度 | 关键转折点提示",
                "让你知道何时该主动出击，何时该稳住不争，何时最忌冲动冒进。",
            ),
            quickActions = listOf(
                QuickAction("周易智慧", "周易智慧"),
            ),
            layout = WelcomeLayout.SINGLE_BUTTON,
        ),
        9009L to RoleWelcomeUi(
            taglines = listOf(
                "你放心冲锋，它替你守住生死线。",
                "风险提前拦截 | 关键节点护航 | 红线自动锁死",
                "企业走得快，更走得久，不死在「出事那一刻」。",
            ),
            quickActions = listOf(
                QuickAction("[风险扫描模式]", "先别急着说你的想法，我先帮你做一次法律风险体检——看看最近有没有新规正盯着你的业务！", "⚖️", "先别急着说你的想法，我先帮你做一次法律风险体检——看看最近有没有新规正盯着你的业务！"),
                QuickAction("[信任守护模式]", "我的职责很简单——让信任我的人不踩法律坑。你告诉我你的业务场景，我就帮你做一份专属的法律防护清单！", "🤝", "我的职责很简单——让信任我的人不踩法律坑。你告诉我你的业务场景，我就帮你做一份专属的法律防护清单！"),
                QuickAction("[速查模式]", "想直接问问题也行——法规条文、合同问题、风险判断，我都能在一分钟内给你答复。", "⏱️", "想直接问问题也行——法规条文、合同问题、风险判断，我都能在一分钟内给你答复。"),
                QuickAction("[模拟应对模式]", "我可以帮你模拟一遍——假设明天你被劳动仲裁、工商抽查或客户索赔，你会怎么应对？", "🎭", "我可以帮你模拟一遍——假设明天你被劳动仲裁、工商抽查或客户索赔，你会怎么应对？"),
            ),
            layout = WelcomeLayout.MODE_CARDS,
        ),
    )

    fun forRole(
        roleId: Long,
        fallbackDescription: String?,
    ): RoleWelcomeUi {
        // A configured id always wins, so the description argument is ignored for ids 9001 to 9009
        // even when it is non-blank.
        return configs[roleId] ?: run {
            // Null, empty and whitespace-only descriptions all produce the default prompt. For
            // example, "  " fails isNotBlank, so takeIf returns null and the elvis operator
            // supplies "开始对话吧".
            val fallback = fallbackDescription?.takeIf { it.isNotBlank() } ?: "开始对话吧"
            // fallback is never null at this point, so listOfNotNull always yields exactly one
            // tagline. The result uses the SIMPLE layout with no bubble, hint or actions.
            RoleWelcomeUi(taglines = listOfNotNull(fallback))
        }
    }

}
