/*
 * Shows a full-screen membership subscription dialog. A scrolling upper area holds a banner, intro
 * text, a points-bonus strip and three benefit blocks. Below it sits a fixed white panel with the
 * user's avatar, name, subtitle and points, one selectable card per plan, an open button and an
 * agreement toggle. Two pieces of local state drive it: the selected plan id, which PlanCard
 * reports back through its click callback, and the agreement flag. The close icon and a dismiss
 * request on the dialog both call onDismiss, leaving closing to the caller.
 */
package com.fenvovel.ai.ui.subscribe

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fenvovel.ai.R
import com.fenvovel.ai.data.mock.MembershipPlan
import com.fenvovel.ai.data.mock.UserInfo
import com.fenvovel.ai.ui.common.UserAvatar
import com.fenvovel.ai.ui.theme.AppColors

@Composable
fun SubscribeScreen(
    user: UserInfo,
    plans: List<MembershipPlan>,
    onDismiss: () -> Unit,
) {
    // Starts on the first plan's id, and falls back through orEmpty when there are no plans.
    // Because remember has no key, a later change to plans does not reset the selection, so an id
    // that is no longer in the list leaves every card unselected.
    var selectedPlanId by remember { mutableStateOf(plans.firstOrNull()?.id.orEmpty()) }
    // Toggled by tapping anywhere in the agreement row below; it only changes how the round check
    // mark is drawn.
    var agreed by remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false lets the dialog fill the whole screen width, and
    // decorFitsSystemWindows = false lets it draw behind the status and navigation bars. That is
    // why the status and navigation bar paddings are applied further down.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFFA9D4FC), Color(0xFFB8DCFE), Color(0xFFA9CFF4)),
                    ),
                ),
        ) {
            // weight(1f) gives this column all the height left after the bottom panel is measured,
            // so the panel stays pinned to the bottom and only this part scrolls.
            // statusBarsPadding comes after verticalScroll, so the inset belongs to the scrolled
            // content and moves away when scrolling.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).statusBarsPadding(),
            ) {
                Box(Modifier.fillMaxWidth()) {
                    Image(
                        painter = painterResource(R.drawable.img_subscribe_banner),
                        contentDescription = "高效协作·不止于工具",
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier.fillMaxWidth().padding(start = 40.dp, top = 26.dp, end = 40.dp),
                    )
                    // Drawn on top of the banner in the same Box and aligned to the top end.
                    // Padding is applied before size and clip, so the tap target and ripple cover
                    // only the 24dp circle, not the margin.
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = "关闭",
                        tint = Color(0xFF3A4C61),
                        modifier = Modifier.align(Alignment.TopEnd)
                            .padding(top = 12.dp, end = 16.dp)
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onDismiss),
                    )
                }

                Spacer(Modifier.height(14.dp))

                Text(
                    text = "为你的工作提效，让创意从容生长。灵活订阅，按需选择\n解锁全功能专业服务，长期使用更划算",
                    color = Color(0xFF55677D),
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(Modifier.height(16.dp))

                Box(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFC6E1FB))
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                ) {
                    Text("赠送10000积分", color = AppColors.blueDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.height(20.dp))

                BenefitSection("按月轻松付", "适合初创团队或短期项目，随时可暂停或升级套餐避免资源浪费，适配多变的业务需求。")
                BenefitSection("短期体验", "短周期测适配，直观感受效率提升，体验期数据完整保留，无需重配，平滑过渡。")
                BenefitSection("按需灵活选", "核心功能全开放，额外增值服务可按需选购，轻量化管理，高效省心。")

                Spacer(Modifier.height(16.dp))
            }

            // Fixed panel under the scroll area. Clip comes before background, so the white fill
            // gets the 22dp top corners. navigationBarsPadding is applied inside the background,
            // so the white extends behind the navigation bar while the content sits above it.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                    .background(AppColors.white)
                    .padding(horizontal = 16.dp)
                    .navigationBarsPadding(),
            ) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(user.avatar, user.name, 42.dp)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(user.name, color = AppColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(user.membershipSubtitle, color = AppColors.textSecondary, fontSize = 11.sp)
                    }
                    // The weighted spacer takes the free width, pushing the points pill and the
                    // recharge chip to the end of the row.
                    Spacer(Modifier.weight(1f))
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFFE3F0FD))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.Bolt, contentDescription = "积分", tint = AppColors.blue, modifier = Modifier.size(15.dp))
                        // The points value is printed with plain toString, so there is no digit
                        // grouping.
                        Text(user.points.toString(), color = AppColors.blue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFFE3F0FD))
                            .clickable { }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        Text("去充值", color = AppColors.blue, fontSize = 13.sp)
                    }
                }

                Spacer(Modifier.height(14.dp))

                // One card per plan, in list order. A card's click stores its id, and
                // recomposition then marks selection by id equality. At most one card is
                // highlighted when ids are unique; plans sharing an id would highlight together.
                plans.forEach { plan ->
                    PlanCard(plan = plan, selected = plan.id == selectedPlanId) { selectedPlanId = plan.id }
                    Spacer(Modifier.height(12.dp))
                }

                Spacer(Modifier.height(6.dp))

                Box(
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(AppColors.blue)
                        .clickable { },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("立即开通", color = AppColors.white, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth().clickable { agreed = !agreed },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Round check box: clipped to a circle, then filled blue when agreed or given
                    // a 1dp grey outline otherwise. The white check icon appears only in the
                    // agreed state.
                    Box(
                        modifier = Modifier.size(15.dp).clip(CircleShape)
                            .then(
                                if (agreed) Modifier.background(AppColors.blue)
                                else Modifier.border(1.dp, AppColors.textTertiary, CircleShape),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (agreed) {
                            Icon(Icons.Rounded.Check, null, tint = AppColors.white, modifier = Modifier.size(11.dp))
                        }
                    }
                    Spacer(Modifier.width(6.dp))
                    // Two spans in one Text colour the agreement title blue after the grey
                    // lead-in. maxLines = 1 keeps it on a single line, cutting off whatever does
                    // not fit on narrow screens.
                    Text(
                        buildAnnotatedString {
                            withStyle(SpanStyle(color = AppColors.textSecondary)) { append("我已阅读并同意") }
                            withStyle(SpanStyle(color = AppColors.blue)) { append("《锦囊妙计付费服务协议（包含自动付费条款）》") }
                        },
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }

                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Draws one benefit block: a bold 17sp title, then a row with a blue check icon and a wrapping
 * paragraph. Alignment.Top, together with the icon's 2dp top padding, lines the icon up with the
 * first text line rather than the middle of a multi-line paragraph.
 */
@Composable
private fun BenefitSection(title: String, content: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
    ) {
        Text(title, color = Color(0xFF15233A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            Icon(Icons.Rounded.Check, contentDescription = null, tint = AppColors.blue, modifier = Modifier.padding(top = 2.dp).size(17.dp))
            Spacer(Modifier.width(8.dp))
            Text(content, color = Color(0xFF26354A), fontSize = 14.sp, lineHeight = 22.sp)
        }
    }
}

/**
 * Draws one selectable plan row, with the name at the start and priceYuan pushed to the end by a
 * weighted spacer. selected switches the border from 1dp light blue to 2dp blue and darkens both
 * texts. Clip comes before clickable so the ripple follows the 14dp corners, and clickable comes
 * before padding so the whole card, padding included, reacts to taps. The card holds no state; the
 * caller decides selection.
 */
@Composable
private fun PlanCard(plan: MembershipPlan, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(AppColors.white)
            .border(if (selected) 2.dp else 1.dp, if (selected) AppColors.blue else Color(0xFFD9E6F5), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(plan.name, color = if (selected) AppColors.blueDeep else Color(0xFF3D6FB8), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        Text(plan.priceYuan, color = if (selected) AppColors.blueDeep else Color(0xFF3D6FB8), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
