/*
 * Maps a record to its id, for use as an item key.
 */
package com.fenvovel.ai.ui.video

import com.fenvovel.ai.data.model.VideoRecord

object VideoRecordIdKey : (VideoRecord) -> Any? {
    override fun invoke(record: VideoRecord): Any = record.id
}
