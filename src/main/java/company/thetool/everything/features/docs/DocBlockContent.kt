/*
 * Wraps one document block in a Box filled with the ground colour and hands it to DocBlockRow. The
 * row gets the block's list number, its focus flag, a placeholder from placeholderFor and three
 * callbacks built by selectionHandler, imageOpener and menuOpener. The selection and blockMenu
 * state holders come from the caller, so these callbacks write into state that the caller reads.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Palette

/** One block row with its selection / menu state, for [DocPage]'s blocks loop. */
internal class DocBlockContent(
    private val store: DocEditorStore,
    private val block: DocBlock,
    private val numbers: Map<String, Int>,
    private val nav: AppNav,
    private val selection: MutableState<Pair<Int, Int>>,
    private val blockMenu: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Box(modifier = Modifier.background(Palette.ground), contentAlignment = Alignment.TopStart) {
            // number is null when numbers has no entry for this block id. isFocused is true only
            // for the block whose id equals store.focusId. onSelection is remembered with no keys,
            // so it keeps the first selection holder it saw for as long as this composable stays
            // in place.
            DocBlockRow(
                store = store,
                block = block,
                number = numbers[block.id],
                isFocused = store.focusId == block.id,
                placeholder = placeholderFor(store, block),
                onSelection = remember { selectionHandler(selection) },
                onOpenImage = remember(nav) { imageOpener(nav) },
                onOpenMenu = remember(block) { menuOpener(block, blockMenu) },
            )
        }
    }
}
