/*
 * Renders a role's empty-chat welcome area from the RoleWelcomeUi that RoleWelcomeConfig.forRole
 * returns for the role's id and description. RoleWelcomeScreen picks one of three shapes: a lone
 * header centered in a Box, a top-aligned scrolling Column, or a vertically centered Column. The
 * Column stacks WelcomeHeader, then WelcomeActions, then an optional GreetingBubble.
 * WelcomeActions switches on the layout to draw QuickChipButton or ModeCard items, and each tap
 * hands that action's presetMessage up through onQuickAction. The only state held is the scroll
 * state remembered for scrollable layouts.
 */
package com.fenvovel.ai.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.ai.data.model.ChatRole
import com.fenvovel.ai.ui.common.QuickAction
import com.fenvovel.ai.ui.common.RoleAvatar
import com.fenvovel.ai.ui.common.RoleWelcomeConfig
import com.fenvovel.ai.ui.common.RoleWelcomeUi
import com.fenvovel.ai.ui.common.WelcomeLayout
import com.fenvovel.ai.ui.theme.AppColors

/**
 * 角色空状态的「角色专属欢迎区」,按角色展示欢迎语 / 快捷入口。
 *
 * <p>所有欢迎文案 / 快捷按钮一律取自 [RoleWelcomeConfig];本组件只负责渲染。
 *
 * @param role        当前角色。
 * @param onQuickAction 点击快捷按钮(芯片 / 卡片)时回调其 [QuickAction.presetMessage]。
 */
@Composable
fun RoleWelcomeScreen(
    role: ChatRole,
    onQuickAction: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The config is looked up again on every recomposition from role.id and role.description.
    // Nothing here caches it, so a changed role or description is picked up on the next pass.
    val config = RoleWelcomeConfig.forRole(role.id, role.description)
    // 仅以下两种布局可能超出可用高度:卡片列表 / 问候气泡
    val scrollable = config.layout == WelcomeLayout.MODE_CARDS || config.layout == WelcomeLayout.GREETING_BUBBLE
    // 「极简且无任何内容」特判:模板提示 + 动作 + 气泡全空时只显头部、垂直居中
    val headerOnly = config.layout == WelcomeLayout.SIMPLE && config.templateHint == null
            && config.quickActions.isEmpty() && config.greetingBubble == null

    // All four conditions must hold together. For example, a SIMPLE layout that has only a
    // template hint still takes the centered Column path below.
    if (headerOnly) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center
        ) { WelcomeHeader(role, config) }
        // Returning here keeps the Column below from composing a second header.
        return
    }

    // 可滚布局按内容自顶展开并整体滚动;其余布局整体垂直居中
    Column(
        modifier = modifier
            .fillMaxSize()
            .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = if (scrollable) Arrangement.Top else Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header comes first in every Column layout. It supplies the spacing that the action
        // area and bubble build on.
        WelcomeHeader(role, config) // A. 居中头部(头像 + 标语 + 模板提示,所有布局共用)
        WelcomeActions(config, onQuickAction) // B. 快捷动作(按 layout 渲染 single/dual/cards)
        // The 16dp spacer sits inside the let block, so no gap is added when there is no bubble.
        config.greetingBubble?.let { // C. 问候气泡
            Spacer(Modifier.height(16.dp))
            GreetingBubble(it)
        }
        // 可滚布局在尾部留一点余量免贴底
        if (scrollable) Spacer(Modifier.height(24.dp))
    }
}

/** A. 居中头部:角色头像 + 逐行标语 + 可选模板提示 */
@Composable
private fun WelcomeHeader(role: ChatRole, config: RoleWelcomeUi) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        RoleAvatar(role = role, size = 80.dp)
        // The avatar gets 20dp of space below it. Each tagline then adds 8dp of bottom padding,
        // and the hint adds 8dp of top padding. So a hint sits 8 + 8 = 16dp below the last
        // tagline's text.
        Spacer(Modifier.height(20.dp))
        // 标语可多行,逐行以固定底部间距分隔
        config.taglines.forEach { line ->
            Text(
                text = line,
                modifier = Modifier.padding(bottom = 8.dp),
                color = AppColors.textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
        }
        // The hint's extra 12dp of bottom padding separates it from the action area that
        // WelcomeActions draws next.
        config.templateHint?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
                color = AppColors.textTertiary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
        }
    }
}

/**
 * B. 快捷动作区,按 [RoleWelcomeUi.layout] 渲染:
 * - SINGLE_BUTTON: 单个居中长条胶囊按钮。
 * - DUAL_BUTTONS: 左右等宽双按钮。
 * - MODE_CARDS: 左对齐圆角矩形卡片列表(主标题 + 描述)。
 * - 其余布局: 无快捷动作区。
 */
@Composable
private fun WelcomeActions(config: RoleWelcomeUi, onQuickAction: (String) -> Unit) {
    when (config.layout) {
        // Only the first quick action is shown; any further actions are not drawn. With an empty
        // list, only the 12dp spacer remains. At 70% width, a 360dp screen minus the 48dp of
        // horizontal padding (312dp) gives a button about 218dp wide.
        WelcomeLayout.SINGLE_BUTTON -> {
            Spacer(Modifier.height(12.dp))
            config.quickActions.firstOrNull()?.let { qa ->
                QuickChipButton(qa, onClick = { onQuickAction(qa.presetMessage) }, modifier = Modifier.fillMaxWidth(0.7f))
            }
        }
        WelcomeLayout.DUAL_BUTTONS -> {
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) on each button splits the row equally, whatever the action count. For
                // two actions in 312dp, each button gets (312 − 12) / 2 = 150dp.
                config.quickActions.forEach { qa ->
                    QuickChipButton(qa, onClick = { onQuickAction(qa.presetMessage) }, modifier = Modifier.weight(1f))
                }
            }
        }
        WelcomeLayout.MODE_CARDS -> {
            Spacer(Modifier.height(8.dp))
            // Every card, including the last, is followed by a 10dp spacer. A bubble after the
            // cards therefore starts 10 + 16 = 26dp below the final card.
            config.quickActions.forEach { qa ->
                ModeCard(qa, onClick = { onQuickAction(qa.presetMessage) })
                Spacer(Modifier.height(10.dp))
            }
        }
        else -> Unit // 无快捷动作区
    }
}

/** 胶囊快捷按钮:边框 + 圆角 + 水平居中图标 + 文案(单按钮 / 双按钮复用) */
@Composable
private fun QuickChipButton(qa: QuickAction, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before border and clickable, so the press ripple stays inside the 22dp pill.
    // Padding comes last, so the padded area is part of the tap target.
    val shape = RoundedCornerShape(22.dp)
    Row(
        modifier = modifier
            .clip(shape)
            .border(1.dp, AppColors.divider, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = qa.emoji, fontSize = 16.sp) // 图标
        Spacer(Modifier.size(6.dp))
        // With maxLines = 1, a long label is cut to one line instead of wrapping. This keeps the
        // pill at a single text line even at 150dp wide.
        Text(text = qa.label, color = AppColors.textPrimary, fontSize = 14.sp, maxLines = 1) // 文案
    }
}

/** 模式卡片:圆角边框 + 图标与主标题 + 可选描述,左对齐,整卡可点 */
@Composable
private fun ModeCard(qa: QuickAction, onClick: () -> Unit) {
    // This uses a smaller corner radius than the chip. The card fills the full width, so every
    // card in the list lines up on both edges.
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, AppColors.divider, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = qa.emoji, fontSize = 18.sp)
            Spacer(Modifier.size(8.dp))
            Text(text = qa.label, color = AppColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // Without a subtitle, the card holds only the emoji and title row.
        qa.subtitle?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 8.dp),
                color = AppColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
        }
    }
}

/** C. 问候气泡:左侧 😊 头像 + 白底圆角气泡(最大宽度 300dp) */
@Composable
private fun GreetingBubble(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The avatar is a literal emoji in a Text, not a RoleAvatar. Its 8dp end padding separates
        // it from the bubble.
        Text(text = "😊", modifier = Modifier.padding(top = 8.dp, end = 8.dp), fontSize = 20.sp) // 头像
        // widthIn only caps the width, so a short greeting gives a narrow bubble. Clip runs before
        // background, and the same 16dp shape is used for both clip and border. This keeps the
        // white fill inside the rounded corners.
        Box(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(AppColors.white)
                .border(1.dp, AppColors.divider, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) { Text(text = text, color = AppColors.textPrimary, fontSize = 14.sp, lineHeight = 22.sp) }
    }
}
