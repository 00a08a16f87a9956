/*
 * Shows image-generation history as a two-column grid of square cards, replacing the whole area
 * with a spinner while a generation runs or with a welcome hero when nothing remains to show.
 * ImageGallerySection first removes failed records, then picks one of those three layouts. In the
 * grid, ImageHistoryItem draws each record as a placeholder or the loaded picture, chosen by its
 * status, with the prompt below.
 */
package com.fenvovel.ai.ui.image

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.fenvovel.ai.data.model.ImageRecord
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.data.repository.ImageRepository
import com.fenvovel.ai.ui.theme.AppColors

@Composable
fun ImageGallerySection(
    history: List<ImageRecord>,
    isGenerating: Boolean,
    modifier: Modifier = Modifier
) {
    // Failed records are dropped before the emptiness check, so a history holding only failures
    // shows the welcome hero instead of an empty grid.
    val displayHistory = history.filter { it.status != ImageRepository.STATUS_FAIL }
    // Generating overlay
    if (isGenerating) {
        // isGenerating wins over history: while it is true, existing items are hidden behind one
        // centered spinner, and the caller's modifier goes to this box.
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = AppColors.textPrimary)
                Text("正在生成中...", modifier = Modifier.padding(top = 12.dp), color = AppColors.textSecondary, fontSize = 14.sp)
            }
        }
    } else if (displayHistory.isEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ImageWelcomeHero()
        }
    } else {
        // With two fixed columns and 12dp side padding, each cell is half of (width minus 24dp
        // minus the 10dp gap), and the children's aspectRatio(1f) makes the pictures square.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keying by id lets the grid keep each item's position and state when the list
            // changes; ids must be unique within displayHistory, since lazy layouts reject
            // duplicate keys.
            items(displayHistory, key = { it.id }) { record ->
                ImageHistoryItem(record)
            }
        }
    }
}

@Composable
private fun ImageHistoryItem(record: ImageRecord) {
    // Clipping before background makes the gray fill follow the rounded corners, and padding after
    // background insets the content inside that fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.grayBg)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Any status other than the two named ones falls through to loading the picture.
        when (record.status) {
            ImageRepository.STATUS_IN_PROGRESS -> {
                // The placeholder has the same square size as the loaded image, so a card keeps
                // its height when its status changes.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(AppColors.grayBgDeep),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(16.dp),
                        color = AppColors.textSecondary
                    )
                }
            }
            ImageRepository.STATUS_FAIL -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(AppColors.grayBgDeep)
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Fixed text is shown when the record carries no error message.
                    Text(record.errorMessage ?: "生成失败", color = AppColors.red, fontSize = 12.sp)
                }
            }
            else -> {
                // Coil loads whatever MediaUrlResolver returns for picUrl, not the raw field.
                val imageModel = MediaUrlResolver.resolve(record.picUrl)
                // Crop fills the square and trims the edges of non-square pictures; the prompt
                // doubles as the accessibility description.
                AsyncImage(
                    model = imageModel,
                    contentDescription = record.prompt,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // The prompt appears under every status, cut to two lines with an ellipsis.
        Text(
            record.prompt,
            modifier = Modifier.padding(top = 6.dp),
            color = AppColors.textSecondary,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}
