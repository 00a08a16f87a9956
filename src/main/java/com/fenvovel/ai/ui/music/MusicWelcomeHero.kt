/*
 * Composable welcome block for the music screen: a hero circle with a music-note icon, then a bold
 * title reading "AI music creation", then a centred subtitle asking for a prompt or lyrics. The
 * parts stack from the top and are centred horizontally.
 */
package com.fenvovel.ai.ui.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MusicNote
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
fun MusicWelcomeHero(modifier: Modifier = Modifier) {
    // The caller's modifier goes on this outer column, so size and padding come from the call
    // site.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmployeeWelcomeHeroCircle(Icons.Outlined.MusicNote)
        // A 24 dp gap separates the icon circle from the title, while the subtitle sits only 8 dp
        // below the title.
        Spacer(Modifier.height(24.dp))
        Text(
            "AI 音乐创作",
            color = AppColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // Only the subtitle sets centre alignment, so lines stay centred if it wraps.
        Text(
            "输入提示词或歌词，开启您的音乐之旅",
            color = AppColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
