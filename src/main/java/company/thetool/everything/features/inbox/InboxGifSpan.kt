/*
 * Turns a span rule that needs both the index and the GIF result into the index-only span lookup a
 * staggered grid takes.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import kotlin.jvm.functions.Function1

internal class InboxGifSpan(
    private val span: (Int, GiphyResult) -> StaggeredGridItemSpan,
    private val items: List<GiphyResult>,
) : Function1<Int, StaggeredGridItemSpan> {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span.invoke(index, items[index])
    }
}
