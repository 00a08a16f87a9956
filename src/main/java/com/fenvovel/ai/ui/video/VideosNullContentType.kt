package com.fenvovel.ai.ui.video

// Default content type for lazy list items: every item has no content type.
object VideosNullContentType : (String) -> Any? { override fun invoke(url: String) = null }
