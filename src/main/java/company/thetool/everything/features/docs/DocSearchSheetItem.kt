/*
 * Renders the search result at a given index as a swipe row: the leading swipe moves the doc home,
 * the trailing swipe deletes it, and a tap calls onOpen. The instance holds the listing snapshot,
 * the open-row state, the coroutine scope and the docs state, and invoke builds one row from them.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow
import kotlinx.coroutines.CoroutineScope

// One result row in the docs search sheet: a swipe row with move-home and delete actions.
internal class DocSearchSheetItem(
    private val items: List<DocListing>,
    private val openRow: MutableState<String?>,
    private val scope: CoroutineScope,
    private val docs: MutableState<List<DocListing>?>,
    private val onOpen: (DocListing) -> Unit,
) {
    /**
     * The doc comes from the items snapshot taken at construction, while the delete action writes
     * to docs, so index must be valid for items.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws before any row is built.
        val doc = items[index]
        // Every row this instance renders gets the same openRow state next to its own doc.id, and
        // each remember rebuilds its action only when doc or scope changes.
        SwipeRow(
            id = doc.id,
            openId = openRow,
            leading =
                SwipeAction(
                    icon = Icon.navHome,
                    title = "Move home",
                    tint = Color(0xFFA6BFD0),
                    perform = remember(scope, doc) { DocSearchRowMoveHome(scope, doc) },
                ),
            // The kit's swipe has no confirm step; the delete's toast offers Undo instead.
            trailing =
                SwipeAction(
                    icon = Icon.trash,
                    title = "Delete",
                    tint = Color(0xFFC62F4C),
                    destructive = true,
                    perform = remember(doc, scope) { DeleteDocWithUndo(scope, docs, doc) },
                ),
            content = { DocRowContent({ onOpen(doc) }, doc)() },
        )
    }
}
