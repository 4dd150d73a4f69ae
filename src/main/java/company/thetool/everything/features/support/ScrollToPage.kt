/*
 * Suspends until the pager's animated scroll to the page finishes.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(pager: PagerState, page: Int) {
    pager.animateScrollToPage(page)
}
