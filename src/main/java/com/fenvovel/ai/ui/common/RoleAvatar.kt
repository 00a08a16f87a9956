/*
 * Shows a ChatRole's avatar drawable, looked up by RoleUiHelper, as a circular image of the given
 * size, with the role's displayName as the accessibility description.
 */
package com.fenvovel.ai.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

import com.fenvovel.ai.data.model.ChatRole

/**
 * 顾问圆形头像，头像资源由 RoleUiHelper 按角色查找。
 */
@Composable
fun RoleAvatar(
    role: ChatRole,
    size: Dp,
    modifier: Modifier = Modifier
) {
    // Crop scales the image to fill the square before the circle clip, so a non-square image is
    // not letterboxed.
    Image(
        painter = painterResource(RoleUiHelper.avatarRes(role)),
        contentDescription = role.displayName,
        modifier = modifier
            .size(size)
            .clip(CircleShape),
        contentScale = ContentScale.Crop
    )
}
