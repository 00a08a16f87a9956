/*
 * Adapts a per-item key function into a lookup by index over the record list.
 */
package com.fenvovel.ai.ui.video

import com.fenvovel.ai.data.model.VideoRecord

class VideoItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<VideoRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
