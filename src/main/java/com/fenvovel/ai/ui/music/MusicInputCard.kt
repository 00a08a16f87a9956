/*
 * A Compose input card for requesting a song. When the caller supplies a panel, the card shows
 * only that panel. Otherwise it shows the point cost, a one-line title field and a multi-line
 * prompt field. A toolbar row always comes last. All text, the mode and the enabled flag come from
 * the caller, and every edit or tap goes back through callbacks. The only state the card keeps is
 * whether the mode menu is open. The private round-button helper draws the style, enhance and
 * voice buttons in that toolbar.
 */
package com.fenvovel.ai.ui.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.QueueMusic
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.ai.data.model.MusicMode
import com.fenvovel.ai.ui.theme.AppColors

/**
 * Both text fields show exactly the songTitle and prompt values passed in. A typed character stays
 * on screen only if the caller stores it in onSongTitleChange or onPromptChange and recomposes
 * with the new value. enabled locks the two fields, enhance, voice and send, but not the mode chip
 * or the style button.
 */
@Composable
fun MusicInputCard(
    songTitle: String, onSongTitleChange: (String) -> Unit,
    prompt: String, onPromptChange: (String) -> Unit,
    pointCost: Int,
    mode: MusicMode, enabled: Boolean, onModeSelect: (MusicMode) -> Unit,
    onStyleClick: () -> Unit,
    onEnhanceClick: () -> Unit,
    onVoiceClick: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    panelContent: (@Composable () -> Unit)? = null,
) {
    // The only local state. Tapping the mode chip sets it to true. Dismissing the menu or picking
    // an entry sets it back to false.
    var showModeMenu by remember { mutableStateOf(false) }
    // 有面板时只显示面板；无面板时显示费用与输入框
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(AppColors.grayBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A non-null panelContent replaces the cost text and both fields completely, so they are
        // not composed while the panel is open. The toolbar row below is still shown in both
        // branches.
        if (panelContent != null) {
            // 风格面板展开时仅显示面板，隐藏常规输入
            Box(modifier = Modifier.heightIn(max = 460.dp)) {
                // The panel is measured with a height of at most 460dp, so tall panel content has
                // to fit inside that limit.
                panelContent()
            }
            Spacer(Modifier.size(10.dp))
        } else {
            // 费用文本置于输入框上方
            Box(Modifier.fillMaxWidth()) {
                // The cost sits at the top-right edge. For example, a pointCost of 30 is rendered
                // as "✦ 30积分".
                Text("✦ ${pointCost}积分",
                    Modifier.align(Alignment.TopEnd), color = AppColors.textSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.size(4.dp))
            // 歌曲名称输入块
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(AppColors.white).padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.MusicNote, null, Modifier.size(16.dp), tint = AppColors.textTertiary)
                Spacer(Modifier.width(6.dp))
                BasicTextField(
                    value = songTitle,
                    onValueChange = onSongTitleChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    singleLine = true,
                    textStyle = TextStyle(color = AppColors.textPrimary, fontSize = 14.sp),
                    cursorBrush = SolidColor(AppColors.textPrimary),
                    decorationBox = { inner ->
                        Box {
                            // The hint is drawn only while the title is empty. It sits in the same
                            // Box as inner(), so the cursor appears over the hint rather than
                            // beside it.
                            if (songTitle.isEmpty()) {
                                Text("添加歌曲名称", color = AppColors.textTertiary, fontSize = 14.sp)
                            }
                            inner()
                        }
                    }
                )
            }
            Spacer(Modifier.size(10.dp))
            // The prompt field is not single-line. It starts at 44dp tall and grows with its text
            // up to 120dp.
            BasicTextField(
                value = prompt,
                onValueChange = onPromptChange,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp, max = 120.dp),
                enabled = enabled,
                textStyle = TextStyle(color = AppColors.textPrimary, fontSize = 15.sp),
                cursorBrush = SolidColor(AppColors.textPrimary),
                decorationBox = { inner ->
                    Box {
                        if (prompt.isEmpty()) Text("✨ 描述你的歌词...", color = AppColors.textTertiary, fontSize = 15.sp)
                        inner()
                    }
                }
            )
            Spacer(Modifier.size(10.dp))
        }
        // 下方：模式 + 风格按钮（左） + 美化/语音/发送（右）
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box {
                // The chip's clickable is hard-coded to enabled = true, so the mode menu still
                // opens while the card is disabled.
                Row(
                    Modifier.clip(RoundedCornerShape(10.dp)).background(AppColors.white)
                        .clickable(enabled = true) { showModeMenu = true }
                        .padding(start = 12.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                ) {
                    Text(mode.label, color = AppColors.textPrimary, fontSize = 13.sp)
                    Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp), tint = AppColors.textPrimary)
                }
                DropdownMenu(expanded = showModeMenu, onDismissRequest = { showModeMenu = false }) {
                    // One item is listed for every MusicMode entry, in declaration order. Picking
                    // an item calls onModeSelect and then closes the menu. The chip label changes
                    // only after the caller passes the new mode back in.
                    MusicMode.entries.forEach { m ->
                        DropdownMenuItem(text = { Text(m.label) }, onClick = { onModeSelect(m); showModeMenu = false })
                    }
                }
            }
            // The style button that follows is also passed enabled = true, so like the mode chip
            // it ignores the card's enabled flag.
            Spacer(Modifier.size(8.dp))
            // 风格按钮（左侧）
            CircleIconButton(Icons.Outlined.QueueMusic, onStyleClick, enabled = true)
            // This weighted spacer takes up all the leftover width, pushing enhance, voice and
            // send to the right end of the row.
            Spacer(Modifier.weight(1f))
            // 美化 / 语音 / 发送（右侧）
            CircleIconButton(Icons.Outlined.AutoAwesome, onClick = onEnhanceClick, enabled = enabled)
            Spacer(Modifier.size(8.dp))
            CircleIconButton(Icons.Outlined.Mic, onClick = onVoiceClick, enabled = enabled)
            Spacer(Modifier.size(8.dp))
            // Send is built separately from the other buttons: it is a 40dp black circle rather
            // than 36dp white. When disabled it turns textTertiary and ignores taps. It is the
            // only toolbar icon given a content description ("生成").
            Box(
                Modifier.size(40.dp).clip(CircleShape)
                    .background(if (enabled) AppColors.black else AppColors.textTertiary)
                    .clickable(enabled = enabled, onClick = onSend),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.AutoMirrored.Filled.Send, "生成", Modifier.size(18.dp), tint = AppColors.white) }
        }
    }
}

/**
 * A 36dp white circle with an 18dp icon. enabled only switches the click handler off; the colors
 * stay the same, so a disabled button looks identical to an enabled one.
 */
@Composable
private fun CircleIconButton(icon: ImageVector, onClick: () -> Unit, enabled: Boolean) {
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(AppColors.white).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Icon(icon, null, Modifier.size(18.dp), tint = AppColors.textPrimary) }
}
