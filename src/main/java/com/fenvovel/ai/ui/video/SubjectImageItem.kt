/*
 * Draws the entry at a given index in the list as a SubjectThumb for its URL, with isVideo false.
 */
package com.fenvovel.ai.ui.video

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SubjectImageItem(
    private val items: List<String>,
    private val onRemoveSubjectImage: (String) -> Unit
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val url = items[index]
        // Keyed on handler and URL, so recomposition reuses one callback object until either
        // changes.
        val onRemove = remember(onRemoveSubjectImage, url) {
            RemoveSubjectImageCallback(onRemoveSubjectImage, url)
        }
        SubjectThumb(url = url, isVideo = false, onRemove = onRemove)
    }
}
