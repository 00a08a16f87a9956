package com.fenvovel.ai.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage

import com.fenvovel.ai.data.model.ChatMessage
import com.fenvovel.ai.data.model.MessageRole
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.ui.theme.AppColors

/**
 * 聊天消息列表:
 * - 用户消息靠右灰色气泡, AI 回复靠左无底色
 * - AI 回复流式输出且尚无内容时显示「正在思考…」
 * - 附件: 图片直接显示, 视频点击后播放, 其他文件显示文件名
 * - 每条消息下方: 复制 / 删除, AI 回复另有重新生成
 *
 * onDelete / onRegenerate 收到的是消息在列表中的下标。
 */
fun LazyListScope.chatMessageItems(
    messages: List<ChatMessage>,
    onCopy: (ChatMessage) -> Unit,
    onDelete: (Int) -> Unit,
    onRegenerate: (Int) -> Unit
) {
    itemsIndexed(messages, key = ChatMessageItemKey) { index, message ->
        ChatMessageItem(
            message = message,
            onCopy = { onCopy(message) },
            onDelete = { onDelete(index) },
            onRegenerate = { onRegenerate(index) }
        )
    }
}

@Composable
private fun ChatMessageItem(
    message: ChatMessage,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onRegenerate: () -> Unit
) {
    val isUser = message.role == MessageRole.USER
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
    ) {
        // 附件在文字上方
        message.attachmentUrls.forEach { url ->
            ChatAttachment(url)
            Spacer(Modifier.height(6.dp))
        }
        if (message.isStreaming && message.content.isEmpty()) {
            // 流式回复尚未到达第一段文字
            Text(
                text = "正在思考…",
                color = AppColors.textTertiary,
                fontSize = 15.sp
            )
        } else if (message.content.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .then(
                        if (isUser) {
                            Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(AppColors.userBubble)
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                        } else Modifier
                    )
            ) {
                Text(
                    text = message.content,
                    color = AppColors.textPrimary,
                    fontSize = 15.sp,
                    lineHeight = 24.sp
                )
            }
        }
        // 流式输出中的消息不显示操作行
        if (!message.isStreaming) {
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MessageActionIcon(Icons.Outlined.ContentCopy, "复制", onCopy)
                MessageActionIcon(Icons.Outlined.DeleteOutline, "删除", onDelete)
                if (!isUser) {
                    MessageActionIcon(Icons.Outlined.Refresh, "重新生成", onRegenerate)
                }
            }
        }
    }
}

@Composable
private fun MessageActionIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier
            .size(18.dp)
            .clickable(onClick = onClick),
        tint = AppColors.textSecondary
    )
}

/** 单个附件: 按链接判断是视频、图片还是其他文件 */
@Composable
private fun ChatAttachment(rawUrl: String) {
    val url = MediaUrlResolver.resolve(rawUrl) ?: return
    val shape = RoundedCornerShape(12.dp)
    when {
        MediaUrlResolver.isVideoUrl(url) -> {
            // The player is created only after a tap, and the close icon hides it again.
            val showPlayer = remember(url) { mutableStateOf(false) }
            Box(
                modifier = Modifier
                    .size(width = 220.dp, height = 150.dp)
                    .clip(shape)
                    .background(AppColors.black)
            ) {
                if (showPlayer.value) {
                    AndroidView(
                        factory = ChatAttachmentVideoPlayerView(url),
                        modifier = Modifier.matchParentSize()
                    )
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "关闭视频",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(20.dp)
                            .clip(CircleShape)
                            .clickable(onClick = ChatAttachmentVideoHidePlayer(showPlayer)),
                        tint = AppColors.white
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.PlayCircle,
                        contentDescription = "播放视频",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(44.dp)
                            .clickable { showPlayer.value = true },
                        tint = AppColors.white
                    )
                }
            }
        }
        isImageUrl(url) -> {
            AsyncImage(
                model = url,
                contentDescription = "图片",
                modifier = Modifier
                    .size(width = 220.dp, height = 160.dp)
                    .clip(shape),
                contentScale = ContentScale.Crop
            )
        }
        else -> {
            // 其他文件: 文件名前 20 个字符, 与输入栏附件标签一致
            Row(
                modifier = Modifier
                    .clip(shape)
                    .background(AppColors.grayBgDeep)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Outlined.InsertDriveFile,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = AppColors.textSecondary
                )
                Spacer(Modifier.size(4.dp))
                Text(
                    text = url.substringAfterLast('/').take(20),
                    color = AppColors.textSecondary,
                    fontSize = 12.sp
                )
            }
        }
    }
}

private fun isImageUrl(url: String): Boolean {
    val path = url.substringBefore('?').lowercase()
    return listOf(".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp").any { path.endsWith(it) }
}
