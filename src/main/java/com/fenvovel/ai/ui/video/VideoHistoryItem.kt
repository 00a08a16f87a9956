package com.fenvovel.ai.ui.video

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.ai.data.model.VideoRecord
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.data.repository.VideoRepository
import com.fenvovel.ai.ui.theme.AppColors

/**
 * One history row: cover, prompt and status; tapping a finished video passes its URL to onPlay.
 * The more menu holds the delete action.
 */
@Composable
fun VideoHistoryItem(
    record: VideoRecord,
    onPlay: (String) -> Unit,
    onDelete: () -> Unit,
) {
    val showMenu = remember { mutableStateOf(false) }
    val videoUrl = record.videoUrl
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.grayBg)
            .clickable(enabled = !videoUrl.isNullOrBlank()) { videoUrl?.let(onPlay) }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(AppColors.grayBgDeep),
            contentAlignment = Alignment.Center,
        ) {
            if (!record.coverUrl.isNullOrBlank()) {
                AsyncImage(
                    model = MediaUrlResolver.resolve(record.coverUrl),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    contentScale = ContentScale.Crop,
                )
            }
            if (!videoUrl.isNullOrBlank()) {
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = "播放",
                    tint = AppColors.white,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                record.prompt,
                color = AppColors.textPrimary,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Status 10 is still rendering and 30 has failed; anything else is finished.
            when (record.status) {
                VideoRepository.STATUS_IN_PROGRESS ->
                    Text("生成中...", color = AppColors.textTertiary, fontSize = 12.sp)
                VideoRepository.STATUS_FAIL ->
                    Text(record.errorMessage ?: "生成失败", color = AppColors.red, fontSize = 12.sp)
                else -> Unit
            }
        }
        Box {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { showMenu.value = true }
                    .padding(6.dp),
            ) {
                Icon(Icons.Outlined.MoreHoriz, contentDescription = "更多", tint = AppColors.textSecondary)
            }
            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                DropdownMenuItem(
                    text = { Text("删除") },
                    onClick = remember(onDelete, showMenu) { VideoMenuDeleteAction(onDelete, showMenu) },
                    leadingIcon = { Icon(Icons.Outlined.Delete, null, tint = AppColors.red) },
                )
            }
        }
    }
}
