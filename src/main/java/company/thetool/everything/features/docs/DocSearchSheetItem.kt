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
     * Builds one swipe row for the item at index, sharing openRow across every row this instance
     * builds.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must be within items, or the list lookup throws.
        val doc = items[index]
        // Click handlers are remembered per doc and scope, so they persist across recompositions
        // until either changes; delete asks for confirmation.
        SwipeRow(
            id = doc.id,
            openId = openRow,
            primary =
                SwipeAction(
                    icon = Icon.navHome,
                    label = "Move home",
                    color = Color(0xFFA6BFD0),
                    onClick = remember(scope, doc) { DocSearchRowMoveHome(scope, doc) },
                ),
            destructive =
                SwipeAction(
                    icon = Icon.trash,
                    label = "Delete",
                    color = Color(0xFFC62F4C),
                    confirm = true,
                    onClick = remember(doc, scope) { DocSearchRowDelete(scope, docs, doc) },
                ),
            content = DocSearchRowContent(onOpen, doc),
        )
    }
}
