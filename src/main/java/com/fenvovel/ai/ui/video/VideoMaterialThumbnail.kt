/*
 * Shows one public material as a cropped 64 dp rounded thumbnail, outlined when selected; tapping
 * it passes the material string to the toggle callback. The caller invokes the instance with an
 * index into items.
 */
package com.fenvovel.ai.ui.video

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.ui.theme.AppColors

internal class VideoMaterialThumbnail(
    private val items: List<String>,
    private val selectedPublicMaterials: List<String>,
    private val onTogglePublicMaterial: (String) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        // index must lie within items, or this lookup throws.
        val material = items[index]
        // Matching is by string equality, so duplicate materials highlight together.
        val selected = selectedPublicMaterials.contains(material)
        AsyncImage(
            model = MediaUrlResolver.resolve(material),
            contentDescription = null,
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(
                    width = if (selected) 2.dp else 0.dp,
                    color = if (selected) AppColors.blue else Color.Transparent,
                    shape = RoundedCornerShape(10.dp),
                )
                .clickable(onClick = remember(material, onTogglePublicMaterial) {
                    { onTogglePublicMaterial(material) }
                }),
            contentScale = ContentScale.Crop,
        )
    }
}
