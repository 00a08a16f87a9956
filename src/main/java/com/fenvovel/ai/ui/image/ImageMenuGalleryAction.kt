package com.fenvovel.ai.ui.image

import androidx.compose.runtime.MutableState

/** Hides the image menu, then runs the gallery action. */
internal class ImageMenuGalleryAction(
    private val onGalleryClick: () -> Unit,
    private val showImageMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden before the gallery callback runs, even if that callback throws.
        showImageMenu.value = false
        onGalleryClick()
    }
}
