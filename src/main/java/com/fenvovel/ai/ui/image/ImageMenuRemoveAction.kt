package com.fenvovel.ai.ui.image

import androidx.compose.runtime.MutableState

/** Hides the image menu, then removes the reference image. */
internal class ImageMenuRemoveAction(
    private val onRemoveReference: () -> Unit,
    private val showImageMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden before removal runs, even if the removal callback throws.
        showImageMenu.value = false
        onRemoveReference()
    }
}
