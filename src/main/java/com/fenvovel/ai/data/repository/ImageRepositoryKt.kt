package com.fenvovel.ai.data.repository

import com.fenvovel.ai.data.model.ImageRecord
import com.fenvovel.ai.data.network.dto.ImageRecordDto

/**
 * Missing status defaults to 10, STATUS_IN_PROGRESS, so polling continues.
 */
internal fun ImageRecordDto.toRecord(): ImageRecord =
    ImageRecord(
        id = id ?: 0L,
        prompt = prompt.orEmpty(),
        width = width,
        height = height,
        status = status ?: 10,
        picUrl = picUrl,
        errorMessage = errorMessage
    )
