/*
 * Chooses what the music gallery shows: a generating view, a header followed by finished result
 * items, or a welcome hero. The prompt context comes from the caller or, when that is null, is
 * rebuilt from history. Result records are limited to successful ones and narrowed to the latest
 * batch when any of its ids match. Playback state and callbacks pass straight through to each
 * result item, while downloads go through a remembered handler that wraps onDownload.
 */
package com.fenvovel.ai.ui.music

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.fenvovel.ai.data.model.MusicGenerationContext
import com.fenvovel.ai.data.model.MusicMode
import com.fenvovel.ai.data.model.MusicRecord
import com.fenvovel.ai.data.repository.MusicRepository

@Composable
fun MusicGallerySection(history: List<MusicRecord>, isGenerating: Boolean, generationContext: MusicGenerationContext?, latestResultIds: Set<Long>, playingId: Long?, playbackPositionMs: Int, playbackDurationMs: Int, isPlaying: Boolean, onTogglePlay: (MusicRecord) -> Unit, onSeek: (MusicRecord, Float) -> Unit, onSkipBackward: (MusicRecord) -> Unit, onSkipForward: (MusicRecord) -> Unit, onDownload: suspend (MusicRecord) -> Result<Unit>, modifier: Modifier = Modifier) {
    val displayContext = generationContext ?: deriveContextFromHistory(history)
    val resultRecords = resolveResultRecords(history, latestResultIds)
    val downloadHandler = rememberMusicDownloadHandler(onDownload)
        when {
            // Generating with no context falls through to the later branches, so a result list or
            // the welcome hero shows instead.
            isGenerating && displayContext != null -> {
                MusicGeneratingContent(context = displayContext, modifier = modifier)
            }
            resultRecords.isNotEmpty() && displayContext != null -> {
                LazyColumn(modifier = modifier.fillMaxSize()) {
                    // The fixed string key keeps the header distinct from the record items, which
                    // are keyed by their Long ids.
                    item(key = "music_result_header") { MusicResultHeader(context = displayContext) }
                    items(resultRecords, key = { it.id }) { record -> MusicResultItem(record = record, playingId = playingId, isPlaying = isPlaying, playbackPositionMs = playbackPositionMs, playbackDurationMs = playbackDurationMs, onTogglePlay = onTogglePlay, onSeek = onSeek, onSkipBackward = onSkipBackward, onSkipForward = onSkipForward, onDownload = downloadHandler) }
                }
            }
            // This branch and the else branch both show the welcome hero; the else branch covers
            // history that has no successful records or from which no context could be derived.
            history.isEmpty() -> { Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) { MusicWelcomeHero() } }
            else -> { Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) { MusicWelcomeHero() } }
        }
}

private fun resolveResultRecords(history: List<MusicRecord>, latestResultIds: Set<Long>): List<MusicRecord> {
    // Status 20 marks a successfully generated record
    val successful = history.filter { it.status == MusicRepository.STATUS_SUCCESS }
    // If no latest id matches a successful record, every successful record is returned; for
    // example, ids {5} with only record 3 successful yields [3].
    if (latestResultIds.isNotEmpty()) {
        val latestBatch = successful.filter { it.id in latestResultIds }
        if (latestBatch.isNotEmpty()) {
            return latestBatch
        }
    }

    return successful
}

private fun deriveContextFromHistory(history: List<MusicRecord>): MusicGenerationContext? {
    // Takes the first successful record in list order, otherwise the first record of any status;
    // empty history gives null.
    val latest = history.firstOrNull { it.status == MusicRepository.STATUS_SUCCESS }
        ?: history.firstOrNull()
        ?: return null
    // A blank description falls back to the lyric; if both are blank or null there is no context,
    // which also hides the result list.
    val prompt = latest.description?.takeIf { it.isNotBlank() }
        ?: latest.lyric?.takeIf { it.isNotBlank() }
        ?: return null
    // Missing tags become an empty list, so the context never carries null tags.
    return MusicGenerationContext(
        null,
        prompt,
        MusicMode.fromValue(latest.generateMode),
        latest.tags.orEmpty()
    )
}
