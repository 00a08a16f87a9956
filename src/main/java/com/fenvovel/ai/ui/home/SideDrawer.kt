/*
 * Builds the home screen's navigation drawer as one public composable, SideDrawer, which composes
 * four private helpers for cards, headers and rows. Content is read from HomeViewModel: the search
 * keyword, advisor roles and their loading state, employees, projects, filtered conversations and
 * the user. Each action goes out through a callback parameter, and the only write back into the
 * view model is the search keyword. Three expand flags and a pending-delete conversation are kept
 * in local remembered state. Tapping a history row's delete icon stores that conversation, which
 * shows an AlertDialog; confirming calls onConversationDelete and then clears it, while cancel or
 * outside dismissal only clear it.
 */
package com.fenvovel.ai.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuOpen
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SlowMotionVideo
import androidx.compose.material.icons.outlined.TipsAndUpdates
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvovel.ai.R
import com.fenvovel.ai.data.mock.DigitalEmployee
import com.fenvovel.ai.data.mock.EmployeeIconType
import com.fenvovel.ai.data.model.ChatRole
import com.fenvovel.ai.data.model.Conversation
import com.fenvovel.ai.ui.common.RoleAvatar
import com.fenvovel.ai.ui.common.UserAvatar
import com.fenvovel.ai.ui.theme.AppColors

/**
 * 侧边栏：顶部 Logo + 搜索 + 锦囊AI九大军师(可展开) + 锦囊AI数字员工(可展开) + 说明卡 +
 * 项目文档(可展开) + 历史对话 + 底部订阅入口。
 *
 * 所有内容交互经 [HomeViewModel] / 回调上抛；本 composable 不直接做网络。
 */
@Composable
fun SideDrawer(
    viewModel: HomeViewModel,
    currentConversationId: Long?,
    onRoleClick: (ChatRole) -> Unit,
    onConversationClick: (Conversation) -> Unit,
    onConversationDelete: (Conversation) -> Unit,
    onAvatarClick: () -> Unit,
    onSubscribeClick: () -> Unit,
    onEmployeeClick: (DigitalEmployee) -> Unit,
) {
    // Expand flags use plain remember rather than rememberSaveable, so they reset to these
    // defaults after a configuration change or when the drawer leaves composition. The advisor
    // group starts open and the other two groups start closed.
    var advisorsExpanded by remember { mutableStateOf(true) }
    var employeesExpanded by remember { mutableStateOf(false) }
    var projectsExpanded by remember { mutableStateOf(false) }
    // 删除对话确认的待删项；非空时弹出确认弹窗。
    var pendingDeleteConversation by remember { mutableStateOf<Conversation?>(null) }

    // The outer column applies status and navigation bar insets once for the whole drawer, so
    // neither child needs its own inset handling.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.white)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // weight(1f) gives this scrolling column whatever height the bottom user row leaves. This
        // keeps the avatar and subscribe row pinned at the bottom while everything above it
        // scrolls. Without a bounded height, verticalScroll would have no limit to scroll within.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
        ) {
            Spacer(Modifier.height(16.dp))

            // 顶部 Logo + 标题
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.img_money_bag),
                    contentDescription = "锦囊AI",
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape),
                )
                Spacer(Modifier.width(8.dp))
                Text("锦囊AI", color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(14.dp))

            // 搜索框（过滤历史对话）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(AppColors.grayBg)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Search, contentDescription = "搜索", modifier = Modifier.size(18.dp), tint = AppColors.textTertiary)
                Spacer(Modifier.width(8.dp))
                // The field has no local copy of the text. It shows viewModel.searchKeyword and
                // writes each edit straight back, so typing appears only because the view model
                // value changes.
                BasicTextField(
                    value = viewModel.searchKeyword,
                    onValueChange = { viewModel.searchKeyword = it },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = AppColors.textPrimary, fontSize = 14.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(AppColors.textPrimary),
                    decorationBox = { inner ->
                        Box(modifier = Modifier.weight(1f)) {
                            // The placeholder appears only for a truly empty keyword. A single
                            // space hides it, even though the no-match message below treats that
                            // keyword as blank. inner() is called after the placeholder so the
                            // typed text and cursor are drawn over it.
                            if (viewModel.searchKeyword.isEmpty()) {
                                Text("搜索历史对话", color = AppColors.textTertiary, fontSize = 14.sp)
                            }
                            inner()
                        }
                    },
                )
            }

            Spacer(Modifier.height(14.dp))

            // ① 锦囊AI九大军师（默认展开）
            GroupCard {
                GroupHeader(
                    icon = Icons.Outlined.TipsAndUpdates,
                    title = "锦囊AI九大军师",
                    expanded = advisorsExpanded,
                    onClick = { advisorsExpanded = !advisorsExpanded },
                )
                if (advisorsExpanded) {
                    // Loading is checked first, so the error or empty text shows only once loading
                    // has finished and the list is still empty. If errorMessage is null, the fixed
                    // fallback text is shown instead.
                    if (viewModel.rolesLoading) {
                        Text(
                            text = "加载军师列表…",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = AppColors.textTertiary,
                            fontSize = 13.sp,
                        )
                    } else if (viewModel.advisorRoles.isEmpty()) {
                        Text(
                            text = viewModel.errorMessage ?: "暂无军师数据",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = AppColors.textTertiary,
                            fontSize = 13.sp,
                        )
                    } else {
                        // Highlighting compares ids, not object identity, so a refreshed role
                        // object with the same id stays selected. When selectedRole is null, no
                        // role is highlighted.
                        viewModel.advisorRoles.forEach { role ->
                            val selectedRole = viewModel.selectedRole
                            val selected = selectedRole != null && role.id == selectedRole.id
                            RoleItem(role = role, selected = selected, onClick = { onRoleClick(role) })
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }

            Spacer(Modifier.height(12.dp))

            // ② 锦囊AI数字员工（默认收起）
            GroupCard {
                GroupHeader(
                    icon = Icons.Outlined.Autorenew,
                    title = "锦囊AI数字员工",
                    expanded = employeesExpanded,
                    onClick = { employeesExpanded = !employeesExpanded },
                )
                if (employeesExpanded) {
                    // Employees have no loading or empty placeholder; an empty list shows only the
                    // trailing spacer.
                    viewModel.employees.forEach { emp ->
                        val ic = when (emp.iconType) {
                            EmployeeIconType.IMAGE -> Icons.Outlined.Image
                            EmployeeIconType.VIDEO -> Icons.Outlined.SlowMotionVideo
                            EmployeeIconType.MUSIC -> Icons.Outlined.MusicNote
                        }
                        DrawerItem(icon = ic, title = emp.name, onClick = { onEmployeeClick(emp) })
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }

            Spacer(Modifier.height(12.dp))

            // ③ 说明卡（始终显示，无展开箭头）
            GroupCard {
                // Passing null for expanded hides the arrow. The empty onClick still leaves the
                // header clickable, so a tap shows a ripple but changes nothing.
                GroupHeader(
                    icon = Icons.Outlined.TrackChanges,
                    title = "设定目标",
                    expanded = null,
                    onClick = {},
                )
            }

            Spacer(Modifier.height(12.dp))

            // ⑤ 项目文档（默认收起）
            GroupCard {
                GroupHeader(
                    icon = Icons.Outlined.FolderOpen,
                    title = "项目文档",
                    expanded = projectsExpanded,
                    onClick = { projectsExpanded = !projectsExpanded },
                )
                if (projectsExpanded) {
                    DrawerItem(icon = Icons.Outlined.CreateNewFolder, title = "新建项目")
                    // Each project row passes a trailing delete icon, so DrawerItem inserts its
                    // weighted spacer and pushes that icon to the right edge.
                    viewModel.projects.forEach { pr ->
                        DrawerItem(
                            icon = Icons.Outlined.Folder,
                            title = pr.name,
                            trailing = { Icon(Icons.Outlined.DeleteOutline, contentDescription = "删除", tint = AppColors.textTertiary, modifier = Modifier.size(16.dp)) },
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }

            Spacer(Modifier.height(8.dp))

            // ④ 历史对话列表（按搜索关键词过滤）
            if (viewModel.filteredConversations.isEmpty() && viewModel.searchKeyword.isNotBlank()) {
                // This message needs both an empty result and a non-blank keyword. With a blank
                // keyword an empty list shows nothing at all; for example, a keyword of "  "
                // produces no message even when there are no conversations.
                Text("未找到匹配的历史对话", modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp), color = AppColors.textTertiary, fontSize = 13.sp)
            }
            viewModel.filteredConversations.forEach { c ->
                val selected = (currentConversationId != null && c.id == currentConversationId)
                val historyShape = RoundedCornerShape(10.dp)
                // Selected rows get a white fill and a 1dp border using the same shape and border
                // color as a selected RoleItem. Unselected rows add nothing and show the card's
                // parent background.
                val border = if (selected) Modifier.background(AppColors.white).border(1.dp, Color(0xFFE9E2D2), historyShape) else Modifier
                // clip comes before the border and clickable, so the highlight and ripple follow
                // the rounded shape. The delete icon has its own clickable that handles taps
                // within its 16dp area, so tapping it opens the confirmation instead of calling
                // onConversationClick.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(historyShape)
                        .then(border)
                        .clickable { onConversationClick(c) }
                        .padding(horizontal = 8.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 左侧标题图标
                    Icon(Icons.Outlined.TrackChanges, contentDescription = null, modifier = Modifier.size(16.dp), tint = AppColors.textPrimary)
                    Spacer(Modifier.width(8.dp))
                    // A null title falls back to the same placeholder name that the delete dialog
                    // uses. Long titles are cut to one line with an ellipsis because weight(1f)
                    // limits the width left for the text.
                    Text(
                        c.title ?: "未命名对话",
                        modifier = Modifier.weight(1f),
                        color = AppColors.textPrimary,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // 右侧删除图标：点击弹出删除确认
                    Icon(
                        Icons.Outlined.DeleteOutline,
                        contentDescription = "删除",
                        modifier = Modifier
                            .size(16.dp)
                            .clickable { pendingDeleteConversation = c },
                        tint = AppColors.textTertiary,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
        }

        // ⑥ 底部：头像+用户名 ... 订阅
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the avatar and name react to taps; the empty space between them and the
            // subscribe button does not. The trailing padding(4.dp) sits inside the clip, so the
            // ripple extends slightly past the avatar.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .clickable(onClick = onAvatarClick)
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // UserAvatar receives the user's avatar and name at a fixed 36dp size.
                UserAvatar(viewModel.user.avatar, viewModel.user.name, 36.dp)
                Spacer(Modifier.width(10.dp))
                Text(viewModel.user.name, color = AppColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // The weighted spacer takes all free width in the bottom row, pushing the subscribe
            // capsule to the trailing edge.
            Spacer(Modifier.weight(1f))
            // 订阅：纯文字黑胶囊
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(AppColors.black)
                    .clickable(onClick = onSubscribeClick)
                    .padding(horizontal = 22.dp, vertical = 8.dp),
            ) { Text("订阅", color = AppColors.white, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
        }
    }

    // 删除历史对话确认弹窗
    pendingDeleteConversation?.let { conv ->
        AlertDialog(
            onDismissRequest = { pendingDeleteConversation = null },
            confirmButton = {
                TextButton(onClick = {
                    onConversationDelete(conv)
                    pendingDeleteConversation = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteConversation = null }) { Text("取消") }
            },
            title = { Text("删除历史对话") },
            text = { Text("删除对话「${conv.title ?: "未命名对话"}」？") },
        )
    }
}

/** 分组卡片容器（浅灰底） */
@Composable
private fun GroupCard(content: @Composable () -> Unit) {
    // Every group section is wrapped in this container. The 6dp horizontal padding insets headers
    // and rows from the card edge, so their own highlight shapes do not touch it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AppColors.grayBg)
            .padding(horizontal = 6.dp),
    ) {
        content()
    }
}

/** 分组标题：[icon] 标题 ... [展开/收起图标]；expanded 为 null 时不显示展开图标。 */
@Composable
private fun GroupHeader(icon: ImageVector, title: String, expanded: Boolean?, onClick: () -> Unit) {
    // The fixed 48dp height keeps all group headers the same height whether or not they show an
    // arrow. clip is applied before clickable so the ripple is rounded to 12dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = AppColors.textPrimary)
        Spacer(Modifier.width(10.dp))
        Text(title, color = AppColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        // 未展开显示右箭头，展开显示收起图标
        if (expanded != null) {
            // The icon and its accessibility description both change with the expand state: "收起"
            // when open and "展开" when closed.
            Icon(
                if (expanded) Icons.AutoMirrored.Outlined.MenuOpen else Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = if (expanded) "收起" else "展开",
                modifier = Modifier.size(20.dp),
                tint = AppColors.textPrimary,
            )
        }
    }
}

/**
 * Shows one advisor role with an avatar, a one-line name and an optional one-line description.
 * When selected, the row gets a white fill and a border in the pill shape. The outer vertical
 * padding comes before clip, so the gap between rows stays outside the highlight and the tap area.
 */
@Composable
private fun RoleItem(role: ChatRole, selected: Boolean, onClick: () -> Unit) {
    val roleShape = RoundedCornerShape(22.dp)
    val bg = if (selected) Modifier.background(AppColors.white).border(1.dp, Color(0xFFE9E2D2), roleShape) else Modifier
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(roleShape)
            .then(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoleAvatar(role, 28.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(role.displayName, color = AppColors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The description line is left out when it is null, empty or only whitespace, so such
            // rows show just the name and are shorter.
            role.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, modifier = Modifier.padding(top = 2.dp), color = AppColors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * A generic icon-and-title row. onClick defaults to a no-op, so callers that omit it still get a
 * clickable row with a ripple.
 */
@Composable
private fun DrawerItem(
    icon: ImageVector,
    title: String,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = AppColors.textPrimary)
        Spacer(Modifier.width(10.dp))
        Text(title, color = AppColors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The weighted spacer is added only when there is a trailing slot. Without a trailing
        // slot, the title sits right after the icon and is not stretched; with one, the trailing
        // content is pushed to the end.
        if (trailing != null) {
            Spacer(Modifier.weight(1f))
            trailing()
        }
    }
}
