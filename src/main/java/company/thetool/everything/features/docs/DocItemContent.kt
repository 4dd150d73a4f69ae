/*
 * Renders one document block in a lazy list as a swipeable row whose body is a BlockRow. Swiping
 * from the leading edge starts a drag move, and the trailing action deletes the block. The
 * open-row, moving-row, selection and block-menu MutableState holders are passed in from outside,
 * so every row reads and writes the same state.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow

internal class DocItemContent(
    private val items: List<DocBlock>,
    private val store: DocEditorStore,
    private val openRow: MutableState<String?>,
    private val movingRowDelegate: MutableState<String?>,
    private val numbers: Map<String, Int>,
    private val nav: AppNav,
    private val selectionDelegate: MutableState<Pair<Int, Int>>,
    private val blockMenuDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int,
    ) {
        // The lookup throws if idx is outside items, so the lazy list must be built from this same
        // list.
        val block = items[idx]
        // remember keyed on the block keeps the drag starter and the delete action stable across
        // recompositions until the block object changes.
        SwipeRow(
            id = block.id,
            openId = openRow,
            leading = leadingSwipe(store, block, remember(block) { DocRowDragStarter(block, movingRowDelegate) }),
            trailing = SwipeAction(
                Icon.trash,
                "Delete",
                Palette.danger,
                destructive = true,
                perform = remember(store, block) { DocPageDeleteBlock(store, block) },
            ),
            // No swiping while the row is being edited.
            enabled = store.focusId != block.id,
        ) {
            // The number is null for any block with no entry in numbers.
            BlockRow(
                block,
                store,
                numbers[block.id],
                selectionDelegate,
                blockMenuDelegate,
                nav,
            )
        }
    }
}
