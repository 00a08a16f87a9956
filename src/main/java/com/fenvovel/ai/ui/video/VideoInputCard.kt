/*
 * Renders the video-generation input card: a rounded gray column with a point-cost label, upload
 * slots that depend on the mode, a notice for reference mode, a multiline prompt field and an
 * action row. All content comes from parameters. The card itself holds only whether each dropdown
 * menu is open, and it reports every user action through callbacks, so the caller owns the prompt,
 * the mode and the slot URLs and must pass updated values back for anything to change.
 * MaterialSlot turns a tap into either a pick request or a re-upload/remove menu, depending on
 * whether its URL is null. CircleIconButton draws the round action buttons.
 */
package com.fenvovel.ai.ui.video

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VideoCameraBack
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.ai.data.model.VideoMode
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.ui.theme.AppColors

// ===== 视频生成 — 输入卡片 =====
//
// 灰底大卡 + 黑色发送按钮, 含模式下拉 / 上传槽位 / 真人素材提示 / 圆形操作按钮.
//
// 输入: 纯 UI 状态参数 + 回调.

@Composable
fun VideoInputCard(
    prompt: String,
    onPromptChange: (String) -> Unit,
    pointCost: Int,
    /** 当前生成模式 */
    mode: VideoMode,
    /** 上传槽位 — null 表示未上传 */
    firstFrameUrl: String?,
    lastFrameUrl: String?,
    refImageUrl: String?,
    refVideoUrl: String?,
    /** 是否允许输入 */
    enabled: Boolean,
    onModeSelect: (VideoMode) -> Unit,
    onSlotPick: (VideoUploadTarget) -> Unit,
    onSlotRemove: (VideoUploadTarget) -> Unit,
    onSettingsClick: () -> Unit,
    onEnhanceClick: () -> Unit,
    onVoiceClick: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Open flag for the mode menu. It is remembered across recompositions and set back to false
    // both on dismiss and after an item is chosen.
    val showModeMenu = remember { mutableStateOf(false) }
    // Modifier order matters: the first padding comes before clip and background, so the 12dp
    // horizontal margin stays outside the gray rounded card, while the second padding insets the
    // content inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(AppColors.grayBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // ↘ 顶部右侧: 积分消耗灰字
        Box(modifier = Modifier.fillMaxWidth()) {
            // The full-width Box lets TopEnd push the label to the right edge. The number is
            // inserted unformatted, so pointCost 30 shows as "✨ 30积分".
            Text(
                text = "✨ ${pointCost}积分",
                color = AppColors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }
        Spacer(Modifier.size(4.dp))

        // ↘ 上传槽位 — 按模式切换
        when (mode) {
            // Each slot reports its own VideoUploadTarget, and the card adds no rule of its own.
            // The "optional" wording on the last frame is only a label.
            VideoMode.FRAME -> {
                Row(verticalAlignment = Alignment.Top) {
                    MaterialSlot(
                        label = "开头",
                        url = firstFrameUrl,
                        icon = Icons.Outlined.AddPhotoAlternate,
                        onPick = { onSlotPick(VideoUploadTarget.FIRST_FRAME) },
                        onRemove = { onSlotRemove(VideoUploadTarget.FIRST_FRAME) },
                    )
                    // The height matches the 56dp slot tiles, so the "+" centers against the tiles
                    // rather than against the tiles plus their captions.
                    Box(
                        modifier = Modifier
                            .size(width = 32.dp, height = 56.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("+", color = AppColors.textTertiary, fontSize = 18.sp)
                    }
                    MaterialSlot(
                        label = "结尾（可选）",
                        url = lastFrameUrl,
                        icon = Icons.Outlined.AddPhotoAlternate,
                        onPick = { onSlotPick(VideoUploadTarget.LAST_FRAME) },
                        onRemove = { onSlotRemove(VideoUploadTarget.LAST_FRAME) },
                    )
                }
            }
            // Reference mode pairs an image slot with a video slot that uses the same pick/remove
            // path but a different target.
            VideoMode.REFERENCE -> {
                Row(verticalAlignment = Alignment.Top) {
                    MaterialSlot(
                        label = "参考图",
                        url = refImageUrl,
                        icon = Icons.Outlined.AddPhotoAlternate,
                        onPick = { onSlotPick(VideoUploadTarget.REF_IMAGE) },
                        onRemove = { onSlotRemove(VideoUploadTarget.REF_IMAGE) },
                    )
                    // The 32dp gap matches the width of the "+" box in frame mode, so both layouts
                    // space their slots the same way.
                    Spacer(Modifier.width(32.dp))
                    MaterialSlot(
                        label = "参考视频",
                        url = refVideoUrl,
                        icon = Icons.Outlined.VideoCameraBack,
                        onPick = { onSlotPick(VideoUploadTarget.REF_VIDEO) },
                        onRemove = { onSlotRemove(VideoUploadTarget.REF_VIDEO) },
                        isVideo = true,
                    )
                }
            }
            else -> {}
        }
        // This spacer follows the when block for every mode, including modes that show no slots.
        Spacer(Modifier.size(10.dp))

        // ↘ 参考模式额外提示: 真人素材需审核
        if (mode == VideoMode.REFERENCE) {
            // Shown only in reference mode, as a second check separate from the slot switch. The
            // "?" badge has no click handler.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "涉及真人素材务必添加已审核通过的真人素材",
                    color = AppColors.textSecondary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.width(4.dp))
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(AppColors.grayBgDeep),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("?", color = AppColors.textSecondary, fontSize = 9.sp)
                }
            }
            // Extra gap is added only when the notice is present, so other modes keep tighter
            // spacing above the prompt.
            Spacer(Modifier.size(6.dp))
        }

        // ↘ Prompt 输入 — 多行
        BasicTextField(
            value = prompt,
            onValueChange = onPromptChange,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp, max = 120.dp),
            textStyle = TextStyle(
                color = AppColors.textPrimary,
                fontSize = 15.sp,
            ),
            cursorBrush = SolidColor(AppColors.textPrimary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder depends on the prompt parameter, not on internal state, so
                    // it reappears as soon as the caller sets the prompt back to "". It is drawn
                    // before inner(), so the cursor sits on top of it.
                    if (prompt.isEmpty()) {
                        Text(
                            text = "✨ 描述你想要生成的视频场景...",
                            color = AppColors.textTertiary,
                            fontSize = 15.sp,
                        )
                    }
                    // The decoration box must call inner() to place the editable text. Skipping it
                    // would leave the field unable to show or take input.
                    inner()
                }
            },
        )
        Spacer(Modifier.size(10.dp))

        // ↘ 操作行: 下拉模式 + 圆形 icon 按钮 + 黑色发送
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The wrapping Box anchors the DropdownMenu to the chip, so the menu opens at the chip
            // and not elsewhere in the row.
            Box(contentAlignment = Alignment.TopStart) {
                // The chip's clickable has no enabled argument, so the mode can be changed even
                // while the prompt input is disabled.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(AppColors.white)
                        .clickable { showModeMenu.value = true }
                        .padding(start = 12.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(mode.label, color = AppColors.textPrimary, fontSize = 13.sp)
                    Icon(
                        Icons.Filled.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = AppColors.textPrimary,
                    )
                }
                DropdownMenu(
                    expanded = showModeMenu.value,
                    onDismissRequest = { showModeMenu.value = false },
                ) {
                    // Every VideoMode entry is listed in declaration order, including the current
                    // one. Picking the current mode still calls onModeSelect before the menu
                    // closes.
                    VideoMode.entries.forEach { m ->
                        DropdownMenuItem(
                            text = { Text(m.label) },
                            onClick = {
                                onModeSelect(m); showModeMenu.value = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.size(8.dp))
            // Settings is passed enabled = true, so it stays active regardless of the card's
            // enabled flag.
            CircleIconButton(Icons.Outlined.Tune, onClick = onSettingsClick, enabled = true)
            // The weighted spacer takes all remaining width, which pushes the enhance, voice and
            // send buttons to the right end.
            Spacer(Modifier.weight(1f))
            CircleIconButton(Icons.Outlined.AutoAwesome, onClick = onEnhanceClick, enabled = enabled)
            Spacer(Modifier.size(8.dp))
            CircleIconButton(Icons.Outlined.Mic, onClick = onVoiceClick, enabled = enabled)
            Spacer(Modifier.size(8.dp))
            // When disabled, the send button turns gray and its clickable ignores taps, so onSend
            // cannot fire. It does not check for an empty prompt; that decision rests entirely on
            // enabled.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(if (enabled) AppColors.black else AppColors.textTertiary)
                    .clickable(enabled = enabled, onClick = onSend),
                contentAlignment = Alignment.Center,
            ) {
                // "生成" is the accessibility label, unlike the other round buttons, which have
                // none.
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = "生成",
                    tint = AppColors.white,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

// ===== 上传槽位 (56dp 白底圆角 + 居中 icon) =====

@Composable
private fun MaterialSlot(
    label: String,
    url: String?,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    onPick: () -> Unit,
    onRemove: () -> Unit,
    isVideo: Boolean = false,
) {
    // Each slot keeps its own menu flag, so opening one slot's menu does not affect the others.
    val showMenu = remember { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.Start) {
        Box {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(AppColors.white)
                    .clickable {
                        // A filled slot opens the re-upload/remove menu, while an empty slot calls
                        // onPick directly. No enabled flag reaches the slots, so they respond even
                        // when the card is disabled.
                        if (url != null) showMenu.value = true else onPick()
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (url != null && !isVideo) {
                    // The stored URL is passed through MediaUrlResolver.resolve before loading.
                    // Crop fills the 56dp square, and the second clip rounds the image to the
                    // tile's corners.
                    AsyncImage(
                        model = MediaUrlResolver.resolve(url),
                        contentDescription = label,
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(14.dp)),
                        contentScale = ContentScale.Crop,
                    )
                } else if (url != null) {
                    // A filled video slot shows no thumbnail. Its own icon in blue at 24dp marks
                    // it as filled, compared with 22dp in the primary text color when empty.
                    Icon(
                        icon, contentDescription = label,
                        tint = AppColors.blue, modifier = Modifier.size(24.dp),
                    )
                } else {
                    Icon(
                        icon, contentDescription = label,
                        tint = AppColors.textPrimary, modifier = Modifier.size(22.dp),
                    )
                }
            }
            // Placing the menu beside the tile inside the same Box anchors it to the tile.
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false },
            ) {
                // Re-upload calls the same onPick as tapping an empty slot, then closes the menu.
                // Replacing the URL is up to the caller.
                DropdownMenuItem(
                    text = { Text("重新上传") },
                    onClick = {
                        onPick(); showMenu.value = false
                    },
                )
                // Remove only asks the caller to clear the slot. The thumbnail stays until a null
                // URL is passed back.
                DropdownMenuItem(
                    text = { Text("移除") },
                    onClick = {
                        onRemove(); showMenu.value = false
                    },
                )
            }
        }
        // The caption sits under the tile. Because the tiles in a row have equal heights and Top
        // alignment, their captions line up.
        Spacer(Modifier.size(6.dp))
        Text(
            text = label,
            color = AppColors.textPrimary,
            fontSize = 12.sp,
        )
    }
}

/**
 * Draws a 36dp white circle with a centered icon. When disabled, the clickable ignores taps but
 * the look does not change, unlike the send button, which turns gray.
 */
@Composable
private fun CircleIconButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    onClick: () -> Unit,
    enabled: Boolean,
) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(AppColors.white)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null, so these buttons have no accessibility label.
        Icon(
            icon, contentDescription = null,
            tint = AppColors.textPrimary, modifier = Modifier.size(18.dp),
        )
    }
}
