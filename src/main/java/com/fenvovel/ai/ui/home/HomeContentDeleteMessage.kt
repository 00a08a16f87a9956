/*
 * Turns HomeViewModel.deleteMessage into an (Int) -> Unit callback taking a history index.
 */
package com.fenvovel.ai.ui.home

class HomeContentDeleteMessage(
    private val viewModel: HomeViewModel
) : (Int) -> Unit {
    override fun invoke(historyIndex: Int) {
        viewModel.deleteMessage(historyIndex)
    }
}
