package com.fenvovel.ai.ui.image

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.ai.ui.theme.AppColors

/** Shown while the draw is submitted and its record is polled. */
@Composable
fun ImageGeneratingPanel() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = AppColors.textPrimary)
            Text(
                "正在生成中...",
                modifier = Modifier.padding(top = 12.dp),
                color = AppColors.textSecondary,
                fontSize = 14.sp
            )
        }
    }
}
