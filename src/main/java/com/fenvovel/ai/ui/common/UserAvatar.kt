/*
 * Shows a fixed-size circular avatar cropped to fill its bounds, loading a remote image when a URL
 * is present and a bundled drawable otherwise; the name doubles as the accessibility description.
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
import coil.compose.AsyncImage
import com.fenvovel.ai.R

@Composable
fun UserAvatar(
    avatarUrl: String?,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier
) {
    // Null, empty or whitespace-only URLs skip the image loader and show the local drawable
    // directly.
    if (avatarUrl.isNullOrBlank()) {
        Image(
            painter = painterResource(R.drawable.img_money_bag),
            contentDescription = name,
            modifier = modifier
                .size(size)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        // The same drawable is used as both the loading placeholder and the error image, so the
        // slot stays filled while loading and after a failed load.
        AsyncImage(
            model = avatarUrl,
            contentDescription = name,
            modifier = modifier
                .size(size)
                .clip(CircleShape),
            placeholder = painterResource(R.drawable.img_money_bag),
            error = painterResource(R.drawable.img_money_bag),
            contentScale = ContentScale.Crop
        )
    }
}
