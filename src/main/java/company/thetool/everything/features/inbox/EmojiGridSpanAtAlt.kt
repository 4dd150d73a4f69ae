/*
 * Reads the entry at the index from items and calls span with the supplied LazyGridItemSpanScope
 * as receiver. This lets a span function written per entry be used where a grid expects one per
 * index.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class EmojiGridSpanAtAlt(
    private val span: LazyGridItemSpanScope.(EmojiCatalog.Entry) -> GridItemSpan,
    private val items: List<EmojiCatalog.Entry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
