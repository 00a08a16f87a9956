package com.fenvovel.ai.ui.video

// Default content type for lazy list items: every item has no content type.
object MaterialNullContentType : (EditMaterialThumb) -> Any? { override fun invoke(material: EditMaterialThumb) = null }
