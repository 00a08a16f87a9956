package com.fenvovel.ai.ui.theme

import androidx.compose.ui.graphics.Color

/** 应用使用的颜色常量 */
object AppColors {
    /**
     * Values are 0xAARRGGBB; the FF alpha byte makes every color fully opaque.
     */
    val Background = Color(0xFFFFFFFF)
    val GrayBg = Color(0xFFF5F5F7)
    val UserBubble = Color(0xFFF2F2F2)
    val GrayBgDeep = Color(0xFFEFEFF1)

    val TextPrimary = Color(0xFF111111)
    val TextSecondary = Color(0xFF8E8E93)
    val TextTertiary = Color(0xFFB5B5BA)

    val Divider = Color(0xFFEAEAEC)

    /**
     * These share values with TextPrimary and Background, but editing one does not change the
     * other.
     */
    val Black = Color(0xFF111111)
    val White = Color(0xFFFFFFFF)

    val OrangeRed = Color(0xFFFF5A36)
    val Red = Color(0xFFFF3B30)
    val Gold = Color(0xFFC9A24B)
    val Blue = Color(0xFF2E78F6)
    val BlueDeep = Color(0xFF1B5FE0)
    val BlueLight = Color(0xFFD8E9FB)

    /** 订阅页背景渐变 */
    val SubscribeBgTop = Color(0xFF9CC4EE)
    val SubscribeBgMid = Color(0xFFB7D5F4)
    val SubscribeBgBottom = Color(0xFFCBE0F8)
}
