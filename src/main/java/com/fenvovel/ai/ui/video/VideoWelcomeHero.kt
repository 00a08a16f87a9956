/*
 * Draws the video screen's welcome block: an icon circle, a bold heading and a subtitle, stacked
 * from the top and centred horizontally.
 */
package com.fenvovel.ai.ui.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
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
internal fun VideoWelcomeHero(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmployeeWelcomeHeroCircle(icon = Icons.Outlined.Videocam)
        Spacer(Modifier.height(24.dp))
        // The 22 sp bold heading uses the primary text colour and sits above the smaller subtitle
        // in the secondary colour.
        Text(
            "AI 视频生成",
            color = AppColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // Centre alignment keeps the subtitle centred when it wraps onto several lines.
        Text(
            "将您的创意提示词转化为生动的视频场景",
            color = AppColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
