package com.fenvovel.ai.ui.video

// Maps a lazy list index to the content type of the item at that index.
class MaterialContentTypeAt(
    private val contentType: (EditMaterialThumb) -> Any?,
    private val items: List<EditMaterialThumb>
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
