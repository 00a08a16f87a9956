package com.fenvovel.ai.ui.common

/** 角色开场区配置（金句 / 按钮 / 说明 / 问候气泡等） */
data class RoleWelcomeUi(
    /** 文案诗句 */
    val taglines: List<String>,
    /** 问候气泡内的说明 */
    val greetingBubble: String? = null,
    /** 引导说明 */
    val templateHint: String? = null,
    val quickActions: List<QuickAction> = emptyList(),
    val layout: WelcomeLayout = WelcomeLayout.SIMPLE,
)
