/*
 * Defines the app's palette as fixed Compose colors in ARGB form; every literal starts with FF, so
 * all of them are fully opaque.
 */
package com.fenvovel.ai.ui.theme

import androidx.compose.ui.graphics.Color

/** 应用使用的颜色常量 */
object AppColors {
    val background = Color(0xFFFFFFFF)
    val grayBg = Color(0xFFF5F5F7)
    val userBubble = Color(0xFFF2F2F2)
    val grayBgDeep = Color(0xFFEFEFF1)

    /**
     * Text shades run from the darkest, primary, to the lightest, tertiary.
     */
    val textPrimary = Color(0xFF111111)
    val textSecondary = Color(0xFF8E8E93)
    val textTertiary = Color(0xFFB5B5BA)

    val divider = Color(0xFFEAEAEC)

    /**
     * These share values with textPrimary and background, but editing one does not change the
     * other.
     */
    val black = Color(0xFF111111)
    val white = Color(0xFFFFFFFF)

    val orangeRed = Color(0xFFFF5A36)
    val red = Color(0xFFFF3B30)
    val gold = Color(0xFFC9A24B)
    val blue = Color(0xFF2E78F6)
    val blueDeep = Color(0xFF1B5FE0)
    val blueLight = Color(0xFFD8E9FB)

    /** 订阅页背景渐变 */
    val subscribeBgTop = Color(0xFF9CC4EE)
    /**
     * Together with subscribeBgTop and subscribeBgBottom, the three stops get lighter step by step
     * from top to bottom.
     */
    val subscribeBgMid = Color(0xFFB7D5F4)
    val subscribeBgBottom = Color(0xFFCBE0F8)
}
