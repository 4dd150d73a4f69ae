/*
 * Renders one lazy-list entry of the docs tree by index. It builds the delete, move-home and open
 * callbacks once and hands them, with the item and the shared expansion and open-row state, to
 * TreeRow. Those callbacks update the shared docs, home id and failure holders.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import company.thetool.everything.nav.AppNav

import kotlinx.coroutines.CoroutineScope

class DocsTreeItemContent(
    private val items: List<DocListing>,
    private val expanded: MutableState<Set<String>>,
    private val openRow: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val nav: AppNav,
    private val homeId: MutableState<String>,
    private val docs: MutableState<List<DocListing>>,
    private val failure: MutableState<String?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // Reading homeId.value during composition makes this entry recompose whenever the home id
        // changes.
        val home = homeId.value
        val onDelete = remember(coroutineScope) { DeleteItemAction(coroutineScope, docs) }
        val onMoveHome = remember(coroutineScope) {
            MoveHomeItemAction(coroutineScope, homeId, docs, failure)
        }
        val onOpen = remember(nav) { OpenDocAction(nav) }
        TreeRow(item, 0, false, expanded, openRow, home, onDelete, onMoveHome, onOpen)
    }
}
