package com.fenvovel.ai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** 应用主题：MaterialTheme 使用 AppColors 的颜色 */
@Composable
fun FenvoVelAITheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = AppColors.black,
            onPrimary = AppColors.white,
            background = AppColors.background,
            surface = AppColors.white,
            onBackground = AppColors.textPrimary,
            onSurface = AppColors.textPrimary,
            error = AppColors.red,
        ),
        content = content,
    )
}
