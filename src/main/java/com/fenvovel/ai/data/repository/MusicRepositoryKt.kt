package com.fenvovel.ai.data.repository

import com.fenvovel.ai.data.model.MusicRecord
import com.fenvovel.ai.data.network.dto.MusicRecordDto

/**
 * Missing id becomes 0, missing status 10; null or empty titles get a default name.
 */
internal fun MusicRecordDto.toRecord(): MusicRecord =
    MusicRecord(
        id = id ?: 0L,
        title = title.orEmpty().ifEmpty { "未命名歌曲" },
        lyric = lyric,
        imageUrl = imageUrl,
        audioUrl = audioUrl,
        status = status ?: 10,
        generateMode = generateMode,
        description = description,
        tags = tags,
        duration = duration,
        errorMessage = errorMessage
    )
