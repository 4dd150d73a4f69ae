package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Animates the emoji grid to the given item. */
private suspend fun scrollEmojiToItem(grid: LazyGridState, index: Int) {
    // Suspends until the animation ends, and cancelling the calling coroutine stops the scroll.
    grid.animateScrollToItem(index)
}
