package com.fenvovel.ai.ui.image

import androidx.compose.runtime.MutableState

/** Hides the image menu, then runs the camera action. */
internal class ImageMenuCameraAction(
    private val onCameraClick: () -> Unit,
    private val showImageMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu closes first, so it is already hidden if the callback throws.
        showImageMenu.value = false
        onCameraClick()
    }
}
