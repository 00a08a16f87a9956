/*
 * Draws a chat composer whose state is held entirely by the caller. The text and the pending
 * attachment list come in as parameters, and every edit, removal, tool tap or send goes back out
 * through a callback. Nothing here changes them. A typed character shows only once the caller
 * passes the new text back in. After onSend, the input keeps its text and chips until the caller's
 * state clears them. Whether sending is possible is worked out again on each recomposition from
 * enabled, text and pendingAttachments.
 */
package com.fenvovel.ai.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.ai.ui.theme.AppColors

/**
 * 聊天输入栏:
 * - 已选附件以 FlowRow 标签显示, 点击关闭图标移除
 * - 灰色圆角输入框: 前导 ✦ + 多行输入框
 * - 工具行: 拍照 / 附件(旋转45°) / 语音 / 圆形发送按钮
 *
 * enabled 为 false 时输入框与各按钮禁用; 只有有文字或附件时才能发送。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    pendingAttachments: List<String>,
    enabled: Boolean,
    onCameraClick: () -> Unit,
    onAttachmentClick: () -> Unit,
    onVoiceClick: () -> Unit,
    onSend: () -> Unit,
    onRemoveAttachment: (String) -> Unit
) {
    // The chip row sits above the input box only when the list is non-empty, so an empty list adds
    // no 8dp bottom gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 已选附件标签行
        if (pendingAttachments.isNotEmpty()) {
            // Setting maxItemsInEachRow to Int.MAX_VALUE puts no limit on chips per row, so chips
            // wrap only when the width runs out.
            FlowRow(
                modifier = Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.Top,
                maxItemsInEachRow = Int.MAX_VALUE
            ) {
                // Each chip label is the text after the last '/', or the whole string if there is
                // no '/'. For example, "files/a/photo_from_camera_roll.jpg" becomes
                // "photo_from_camera_roll.jpg" and is then cut to "photo_from_camera_ro". Removal
                // passes back the same full string, not the shortened label.
                pendingAttachments.forEach { url ->
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(AppColors.grayBgDeep)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 只显示文件名的前 20 个字符
                        Text(
                            text = url.substringAfterLast('/').take(20),
                            color = AppColors.textSecondary,
                            fontSize = 12.sp
                        )
                        // This is the fixed gap between the label and the close icon.
                        Spacer(Modifier.size(4.dp))
                        // This clickable does not check enabled, so chips can still be removed
                        // while the rest of the bar is disabled. Its touch area is the 14dp icon
                        // itself.
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = "移除",
                            modifier = Modifier
                                .size(14.dp)
                                .clickable { onRemoveAttachment(url) },
                            tint = AppColors.textTertiary
                        )
                    }
                }
            }
        }

        // 灰色圆角输入框
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(AppColors.grayBg)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 行 1: 前导 ✦ + 输入区
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The row aligns to Top, so this mark stays beside the first line as the field
                // grows taller.
                Text(
                    text = "✦",
                    color = AppColors.textPrimary,
                    fontSize = 16.sp
                )
                // This is the fixed gap between the mark and the text field.
                Spacer(Modifier.size(8.dp))
                // weight(1f) gives the field all the row width left after the mark and spacer.
                // heightIn lets it grow from one line at 24dp up to 120dp, and past that the text
                // scrolls inside the field.
                BasicTextField(
                    value = text,
                    onValueChange = onTextChange,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 24.dp, max = 120.dp),
                    enabled = enabled,
                    textStyle = TextStyle(
                        color = AppColors.textPrimary,
                        fontSize = 15.sp
                    ),
                    cursorBrush = SolidColor(AppColors.black),
                    singleLine = false,
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // 输入为空时显示占位文字
                            if (text.isEmpty()) {
                                // The placeholder checks isEmpty, not isBlank. A single space
                                // hides it, yet the send button stays disabled because canSend
                                // uses isNotBlank.
                                Text(
                                    text = "输入您的问题...",
                                    color = AppColors.textTertiary,
                                    fontSize = 15.sp
                                )
                            }
                            // BasicTextField needs inner() called in its decorationBox, or no
                            // editable text shows. Calling it after the placeholder draws the text
                            // and cursor on top of the placeholder.
                            inner()
                        }
                    }
                )
            }
            // This separates the text area from the tool row inside the gray box.
            Spacer(Modifier.size(18.dp))
            // 行 2: 工具行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabling the click leaves the tint as it is, so the icon looks the same whether
                // or not enabled is true.
                Icon(
                    imageVector = Icons.Outlined.PhotoCamera,
                    contentDescription = "拍照",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(enabled = enabled, onClick = onCameraClick),
                    tint = AppColors.textPrimary,
                )
                // This is the fixed gap between the camera and attachment icons.
                Spacer(Modifier.size(20.dp))

                // 附件按钮旋转 45°
                Icon(
                    imageVector = Icons.Outlined.AttachFile,
                    contentDescription = "附件",
                    modifier = Modifier
                        .size(24.dp)
                        .rotate(45f)
                        .clickable(enabled = enabled, onClick = onAttachmentClick),
                    tint = AppColors.textPrimary,
                )
                // This weighted spacer takes up all the free width, pushing the mic and send
                // button to the right edge.
                Spacer(Modifier.weight(1f))

                // Like the camera icon, this only stops handling taps when enabled is false.
                Icon(
                    imageVector = Icons.Outlined.Mic,
                    contentDescription = "语音",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(enabled = enabled, onClick = onVoiceClick),
                    tint = AppColors.textPrimary,
                )
                // For example, enabled=true, text="  " and no attachments gives canSend=false.
                // Empty text with one attachment gives true. With enabled=false it is always
                // false.
                Spacer(Modifier.size(16.dp))
                // 圆形发送按钮: 可发送时黑底, 否则灰底
                val canSend = enabled && (text.isNotBlank() || pendingAttachments.isNotEmpty())
                // indication = null turns off the press ripple. The remembered interaction source
                // keeps one instance across recompositions. The fill colour and the clickable
                // state both follow canSend, so the button looks disabled exactly when it is.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(if (canSend) AppColors.black else AppColors.textTertiary)
                        .clickable(
                            enabled = canSend,
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() },
                            onClick = onSend
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Rotating by -45° tilts the send arrow toward the upper right. The 1dp start
                    // padding is applied after the rotation, inside the 16dp icon.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "发送",
                        modifier = Modifier
                            .size(16.dp)
                            .rotate(-45f)
                            .padding(start = 1.dp),
                        tint = AppColors.white,
                    )
                }
            }
        }
    }
}
