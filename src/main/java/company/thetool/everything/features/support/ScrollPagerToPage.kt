/*
 * Animates a pager to the given page. Being a suspend function, it must run in a coroutine and
 * returns once the scroll finishes.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun scrollPagerToPage(
    pager: PagerState,
    page: Int,
) {
    pager.animateScrollToPage(page)
}
