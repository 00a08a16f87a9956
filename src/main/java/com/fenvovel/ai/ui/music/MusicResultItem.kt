package com.fenvovel.ai.ui.music

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvovel.ai.data.model.MusicRecord

/**
 * One result record's player card. Play state and position apply only to the record that is
 * playing; every other card shows paused at 00:00 with its stored duration.
 */
@Composable
fun MusicResultItem(
    record: MusicRecord,
    playingId: Long?,
    isPlaying: Boolean,
    playbackPositionMs: Int,
    playbackDurationMs: Int,
    onTogglePlay: (MusicRecord) -> Unit,
    onSeek: (MusicRecord, Float) -> Unit,
    onSkipBackward: (MusicRecord) -> Unit,
    onSkipForward: (MusicRecord) -> Unit,
    onDownload: (MusicRecord) -> Unit,
    modifier: Modifier = Modifier
) {
    val isCurrent = playingId == record.id
    MusicPlayerCard(
        record = record,
        isPlaying = isCurrent && isPlaying,
        positionMs = if (isCurrent) playbackPositionMs else 0,
        durationMs = if (isCurrent) playbackDurationMs else 0,
        onTogglePlay = { onTogglePlay(record) },
        onSeek = { onSeek(record, it) },
        onSkipBackward = { onSkipBackward(record) },
        onSkipForward = { onSkipForward(record) },
        onDownload = { onDownload(record) },
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}
