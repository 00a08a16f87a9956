/*
 * Compose building blocks for a music-generation screen: a waiting view, a result header, a player
 * card and a download helper. The waiting view shows the song title when there is one, then the
 * prompt, with a ticking wait indicator pushed to the bottom. The player card keeps no playback
 * state of its own. Position, duration, play state and every action come from the caller, and the
 * card only turns them into a progress bar and buttons. Both mm:ss labels come from the private
 * formatters at the end. rememberMusicDownloadHandler turns a suspending download function into a
 * plain click callback and reports the outcome in a Toast.
 */
package com.fenvovel.ai.ui.music

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvovel.ai.data.model.MusicGenerationContext
import com.fenvovel.ai.data.model.MusicRecord
import com.fenvovel.ai.data.network.MediaUrlResolver
import com.fenvovel.ai.ui.theme.AppColors
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Draws a section label: a 3 by 14 dp black bar centred at the start, with the text inset 10 dp.
 * Both children sit in one Box, so the bar lies over the text's leading padding instead of pushing
 * the text along.
 */
@Composable
fun MusicSectionLabel(text: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(3.dp)
                .height(14.dp)
                .background(AppColors.black)
        )
        Text(
            text = text,
            color = AppColors.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 10.dp)
        )
    }
}

/**
 * Layout shown while a generation result is pending; it fills the height it is given, so the
 * indicator can be placed at the bottom.
 */
@Composable
fun MusicGeneratingContent(
    context: MusicGenerationContext,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
    ) {
        // The title label, text and spacing are all skipped when the title is null, empty or only
        // whitespace, so the prompt section moves to the top.
        if (!context.songTitle.isNullOrBlank()) {
            MusicSectionLabel("歌曲名称")
            Spacer(Modifier.height(10.dp))
            Text(
                text = context.songTitle,
                color = AppColors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 36.sp
            )
            Spacer(Modifier.height(24.dp))
        }
        MusicSectionLabel("提示词 / 歌词")
        Spacer(Modifier.height(10.dp))
        Text(
            text = context.prompt,
            color = AppColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 30.sp
        )
        // The weighted spacer takes all height left in the fillMaxSize column, which pins the
        // indicator to the bottom edge.
        Spacer(Modifier.weight(1f))
        MusicGeneratingIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp)
        )
    }
}

/**
 * Counts elapsed waiting time locally; nothing outside this composable sees or resets the counter.
 */
@Composable
fun MusicGeneratingIndicator(modifier: Modifier = Modifier) {
    var elapsedSeconds by remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop starts once when the indicator enters composition and is cancelled
    // when it leaves. A later entry starts again from zero, because the remembered counter is
    // created again as well.
    LaunchedEffect(Unit) {
        elapsedSeconds = 0
        while (true) {
            // Each tick waits about a second; the delay does not correct for drift, so over a long
            // wait the count can fall slightly behind wall-clock time.
            delay(1000)
            elapsedSeconds += 1
        }
    }
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(
            imageVector = Icons.Outlined.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = AppColors.textTertiary
        )
        Spacer(Modifier.height(12.dp))
        // After 75 ticks the message shows 01:15.
        Text(
            text = "正在努力生成音乐... (已等待 ${formatElapsed(elapsedSeconds)})",
            color = AppColors.textTertiary,
            fontSize = 14.sp
        )
    }
}

/**
 * Header for a finished result: the label, then the context's metadata text in small grey type,
 * then the prompt in large bold type.
 */
@Composable
fun MusicResultHeader(
    context: MusicGenerationContext,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        MusicSectionLabel("提示词 / 歌词 (请及时下载保存)")
        Spacer(Modifier.height(10.dp))
        Text(
            text = context.toMetadataText(),
            color = AppColors.textTertiary,
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = context.prompt,
            color = AppColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 30.sp
        )
    }
}

/**
 * Stateless player row: cover art on the left, then the title, a seek bar with time labels, and
 * the control buttons.
 */
@Composable
fun MusicPlayerCard(
    record: MusicRecord,
    isPlaying: Boolean,
    positionMs: Int,
    durationMs: Int,
    onTogglePlay: () -> Unit,
    onSeek: (Float) -> Unit,
    onSkipBackward: () -> Unit,
    onSkipForward: () -> Unit,
    onDownload: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A positive player duration wins. Until the player reports one, the record's duration in
    // seconds is used instead, so 183.4 becomes 183400 ms. With neither, the value is 0.
    val effectiveDurationMs = when {
        durationMs > 0 -> durationMs
        record.duration != null -> (record.duration * 1000).roundToInt()
        else -> 0
    }
    // Clamping keeps the bar full when the position runs past the end, such as 200000 of 183400
    // ms. With no known duration the bar stays empty instead of dividing by zero.
    val progress = if (effectiveDurationMs > 0) {
        (positionMs.toFloat() / effectiveDurationMs.toFloat()).coerceIn(0f, 1f)
    } else 0f

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AppColors.grayBg)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(AppColors.grayBgDeep),
            contentAlignment = Alignment.Center
        ) {
            // With an image URL, the cover is loaded through MediaUrlResolver and cropped to the
            // 88 dp square. Without one, a music-note icon stands in its place.
            if (record.imageUrl != null) {
                AsyncImage(
                    model = MediaUrlResolver.resolve(record.imageUrl),
                    contentDescription = record.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(88.dp)
                )
            } else {
                Icon(
                    imageVector = Icons.Outlined.MusicNote,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = AppColors.textSecondary
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = record.title,
                color = AppColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = formatDurationMs(positionMs),
                    color = AppColors.textTertiary,
                    fontSize = 11.sp
                )
                // The slider uses its default 0 to 1 range, so onSeek receives a fraction of the
                // track, not milliseconds; converting it is left to the caller.
                Slider(
                    value = progress,
                    onValueChange = onSeek,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = AppColors.white,
                        activeTrackColor = AppColors.textPrimary,
                        inactiveTrackColor = Color(0xFFD9D9D9)
                    )
                )
                // The end label uses the same effective duration as the progress calculation, so
                // the bar and the label always agree.
                Text(
                    text = formatDurationMs(effectiveDurationMs),
                    color = AppColors.textTertiary,
                    fontSize = 11.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The skip buttons only pass on the caller's callbacks. The 15 seconds appear only
                // in the labels, so the real step size is whatever the caller does.
                SkipSecondsButton(forward = false, onClick = onSkipBackward)
                Spacer(Modifier.width(12.dp))
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onTogglePlay),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "暂停" else "播放",
                        modifier = Modifier.size(28.dp),
                        tint = AppColors.black
                    )
                }
                Spacer(Modifier.width(12.dp))
                SkipSecondsButton(forward = true, onClick = onSkipForward)
                Spacer(Modifier.width(12.dp))
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clickable(onClick = onDownload),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Outlined.FileDownload,
                        contentDescription = "下载",
                        modifier = Modifier.size(22.dp),
                        tint = AppColors.textPrimary
                    )
                }
            }
        }
    }
}

/**
 * Draws a replay icon with a small "15" laid over its centre, used for both skip directions.
 */
@Composable
private fun SkipSecondsButton(forward: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Outlined.Replay,
            contentDescription = if (forward) "快进15秒" else "快退15秒",
            // The replay icon is mirrored horizontally for the forward direction
            modifier = Modifier
                .size(26.dp)
                .then(if (forward) Modifier.scale(-1f, 1f) else Modifier),
            tint = AppColors.textPrimary
        )
        // The Box centres this text over the icon, and the top padding nudges it 2 dp down into
        // the arrow's circle.
        Text(
            text = "15",
            color = AppColors.textPrimary,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 2.dp)
        )
    }
}

/**
 * Returns a callback that runs the given download for a record and then shows a short Toast saying
 * whether it worked.
 */
@Composable
fun rememberMusicDownloadHandler(
    onDownload: suspend (MusicRecord) -> Result<Unit>
): (MusicRecord) -> Unit {
    val ctx = LocalContext.current
    // The scope belongs to this composition, so a download still running is cancelled when the
    // caller leaves composition, and no Toast is shown for it.
    val scope = rememberCoroutineScope()
    return { record: MusicRecord ->
        scope.launch {
            /**
             * Failure is read from the returned Result; an exception thrown by onDownload itself
             * is not turned into a failure message here.
             */
            val result = onDownload(record)
            val message = if (result.isSuccess) {
                "下载成功"
            } else {
                "下载失败: ${result.exceptionOrNull()?.message}"
            }
            /**
             * The coroutine runs in the composition's context on the main thread, so the Toast can
             * be shown straight from here.
             */
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Minutes are not capped at 59, so 3725 seconds gives 62:05.
 */
private fun formatElapsed(totalSeconds: Int): String {
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    // A fixed locale makes the digit formatting the same whatever the device locale is.
    return "%02d:%02d".format(Locale.CHINA, m, s)
}

private fun formatDurationMs(ms: Int): String {
    // Integer division drops the milliseconds, so 61999 ms shows 01:01; a negative input is
    // clamped to 00:00.
    val sec = (ms / 1000).coerceAtLeast(0)
    val m = sec / 60
    val s = sec % 60
    return "%02d:%02d".format(Locale.CHINA, m, s)
}
