package com.fenvovel.ai.ui.image

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.ai.ui.theme.AppColors

/**
 * The prompt of the current round above the generating panel or the result, with a status line
 * that tells whether the picture is still being generated.
 */
@Composable
fun ImagePromptHeader(
    prompt: String,
    isComplete: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
    ) {
        Text(
            text = prompt,
            color = AppColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 28.sp,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (isComplete) "图片已生成" else "图片生成中",
            color = AppColors.textTertiary,
            fontSize = 12.sp,
        )
    }
}
