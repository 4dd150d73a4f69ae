/*
 * Converts an entry-based span function into the two-argument form that takes a span scope and an
 * index. It reads the entry at that index from items and runs span on it, with the scope as
 * receiver.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class EmojiGridSpanAt(
    private val span: LazyGridItemSpanScope.(EmojiCatalog.Entry) -> GridItemSpan,
    private val items: List<EmojiCatalog.Entry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
