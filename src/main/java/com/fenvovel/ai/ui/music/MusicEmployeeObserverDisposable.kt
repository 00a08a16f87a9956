/*
 * Cleanup result for a Compose disposable effect: it first detaches the lifecycle observer so that
 * no further events arrive, then pauses playback on the view model.
 */
package com.fenvovel.ai.ui.music

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MusicEmployeeObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: MusicEmployeeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.pausePlayback()
    }
}
