package com.fenvovel.ai.ui.video

// Maps a lazy list index to the key of the item at that index.
class ImageKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    /**
     * Index must lie within items, and keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
