/*
 * Wraps a delete handler and one record into a no-argument callback that deletes that record.
 */
package com.fenvovel.ai.ui.video

import com.fenvovel.ai.data.model.VideoRecord

class VideoDeleteCallback(
    private val onDelete: (VideoRecord) -> Unit,
    private val record: VideoRecord,
) : () -> Unit {
    override fun invoke() {
        onDelete(record)
    }
}
