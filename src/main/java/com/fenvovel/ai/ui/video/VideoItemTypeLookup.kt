/*
 * Adapts a per-item content-type function into a lookup by index over the records.
 */
package com.fenvovel.ai.ui.video

import com.fenvovel.ai.data.model.VideoRecord

class VideoItemTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<VideoRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
