package com.fenvovel.ai.ui.image

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.ui.theme.AppColors

/**
 * The generated picture at full width. The URL from the message's attachments goes through
 * MediaUrlResolver before loading; the grey minimum height holds the place while it loads, and Fit
 * shows the whole picture whatever its ratio.
 */
@Composable
fun ImageResultCard(
    imageUrl: String,
    modifier: Modifier = Modifier,
) {
    AsyncImage(
        model = MediaUrlResolver.resolve(imageUrl),
        contentDescription = "生成的图片",
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(AppColors.grayBg)
            .heightIn(min = 160.dp),
        contentScale = ContentScale.Fit
    )
}
