/*
 * Shows a centered welcome header for image generation. It stacks a circular icon badge, a bold
 * title and a smaller subtitle from top to bottom, using the app's primary and secondary text
 * colors.
 */
package com.fenvovel.ai.ui.image

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.ai.ui.common.EmployeeWelcomeHeroCircle
import com.fenvovel.ai.ui.theme.AppColors

@Composable
fun ImageWelcomeHero(
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied only to this Column, so any size or padding the caller sets
    // wraps the whole stack, and Arrangement.Top keeps the items packed at the top.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmployeeWelcomeHeroCircle(
            icon = Icons.Outlined.Image,
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = "AI 图像生成",
            color = AppColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        // The 8 dp gap here, against 24 dp above the title, keeps the subtitle visually closer to
        // its title than the title is to the badge.
        Spacer(Modifier.height(8.dp))
        // Center alignment keeps wrapped subtitle lines centered under the title.
        Text(
            text = "输入提示词，即刻开启视觉创意之旅",
            color = AppColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
