package com.fenvovel.ai.ui.account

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.fenvovel.ai.data.mock.UserInfo
import com.fenvovel.ai.ui.common.UserAvatar
import com.fenvovel.ai.ui.theme.AppColors

/**
 * 账户弹窗：头像、昵称、账号、积分、会员信息、版本号 + 退出登录。
 *
 * onDismiss 只关闭弹窗；onLogout 由调用方负责关闭并退出登录。
 */
@Composable
fun AccountDialog(
    user: UserInfo,
    onDismiss: () -> Unit,
    onLogout: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(AppColors.white)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(Modifier.fillMaxWidth()) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "关闭",
                    tint = AppColors.textSecondary,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(22.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onDismiss)
                )
            }
            UserAvatar(user.avatar, user.name, 64.dp)
            Spacer(Modifier.height(10.dp))
            Text(user.name, color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("账号: ${user.account}", color = AppColors.textSecondary, fontSize = 13.sp)

            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(AppColors.grayBg)
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                AccountRow("积分", user.points.toString())
                AccountRow("会员", user.membershipSubtitle)
                AccountRow("版本", user.appVersion)
            }

            Spacer(Modifier.height(20.dp))
            // 退出登录：黑色胶囊按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(AppColors.black)
                    .clickable(onClick = onLogout),
                contentAlignment = Alignment.Center
            ) {
                Text("退出登录", color = AppColors.white, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/** 一行：左侧标签，右侧内容 */
@Composable
private fun AccountRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = AppColors.textSecondary, fontSize = 14.sp)
        Text(value, color = AppColors.textPrimary, fontSize = 14.sp)
    }
}
