/*
 * Renders one lazy-list row. It finds the record at the index and passes it to VideoHistoryItem
 * together with a play callback and a delete callback.
 */
package com.fenvovel.ai.ui.video

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenvovel.ai.data.model.VideoRecord

class VideoItemContent(
    private val items: List<VideoRecord>,
    private val onDelete: (VideoRecord) -> Unit,
    private val playingUrl: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // remember with no keys keeps this callback across recompositions. The callback writes the
        // URL being played into playingUrl.
        val onPlay = remember { VideoPlayingUrlCallback(playingUrl) }
        // Keyed on onDelete and record, so a new callback is built when either changes, for
        // example when the row at this index shows a different record.
        val onDeleteAction = remember(onDelete, record) { VideoDeleteCallback(onDelete, record) }
        VideoHistoryItem(
            record = record,
            onPlay = onPlay,
            onDelete = onDeleteAction,
        )
    }
}
