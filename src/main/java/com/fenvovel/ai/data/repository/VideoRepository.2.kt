package com.fenvovel.ai.data.repository

import com.fenvovel.ai.data.model.VideoRecord
import com.fenvovel.ai.data.network.dto.VideoRecordDto

/**
 * Null id becomes 0, null prompt an empty string and null status 10; other fields pass through
 * unchanged.
 */
private fun VideoRecordDto.toRecord() = VideoRecord(
    id = id ?: 0L,
    prompt = prompt ?: "",
    mode = mode,
    status = status ?: 10,
    videoUrl = videoUrl,
    coverUrl = coverUrl,
    ratio = ratio,
    duration = duration,
    resolution = resolution,
    errorMessage = errorMessage
)
