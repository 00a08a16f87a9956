package com.fenvovel.ai.ui.video

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.ui.theme.AppColors
import kotlinx.coroutines.launch

// ===== 视频生成 — 提示词头部 / 生成中 / 结果卡片 =====

/**
 * The chevron folds the parameter summary in and out; without generationInfo it has nothing to
 * show.
 */
@Composable
fun VideoPromptHeader(
    prompt: String,
    showChevron: Boolean,
    generationInfo: VideoGenerationParams?,
    modifier: Modifier = Modifier,
) {
    val expanded = remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = prompt,
                modifier = Modifier.weight(1f),
                color = AppColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 30.sp,
            )
            if (showChevron) {
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable { expanded.value = !expanded.value }
                        .padding(4.dp),
                ) {
                    Icon(
                        if (expanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        contentDescription = if (expanded.value) "收起参数" else "展开参数",
                        tint = AppColors.textSecondary,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
        }
        if (showChevron && expanded.value && generationInfo != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = generationInfo.toSummaryText(),
                color = AppColors.textTertiary,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

@Composable
fun VideoGeneratingPanel() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = AppColors.textTertiary,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "正在努力生成视频...",
            color = AppColors.textTertiary,
            fontSize = 14.sp,
        )
    }
}

/**
 * Plays the video in a VideoView; the cover, when given, sits behind it until the first frame is
 * drawn. The save button writes the video to the gallery through saveVideoToGallery.
 */
@Composable
fun VideoResultCard(
    videoUrl: String,
    coverUrl: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Relative or localhost URLs from the backend are resolved before playing and downloading.
    val playUrl = MediaUrlResolver.resolve(videoUrl) ?: videoUrl
    Column(modifier = modifier.padding(horizontal = 16.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(AppColors.black),
            contentAlignment = Alignment.Center,
        ) {
            if (!coverUrl.isNullOrBlank()) {
                AsyncImage(
                    model = MediaUrlResolver.resolve(coverUrl),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // AndroidView runs its factory only once, so a new URL needs a new view.
            key(playUrl) {
                AndroidView(
                    factory = remember(playUrl) { VideoPlayerViewFactory(playUrl) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(20.dp))
                .background(AppColors.black)
                .clickable { scope.launch { saveVideoToGallery(context, playUrl) } }
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.FileDownload,
                contentDescription = null,
                tint = AppColors.white,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("保存到相册", color = AppColors.white, fontSize = 14.sp)
        }
        Spacer(Modifier.height(16.dp))
    }
}
