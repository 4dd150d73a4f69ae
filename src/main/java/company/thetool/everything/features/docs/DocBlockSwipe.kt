package company.thetool.everything.features.docs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SwipeAction

/** A block row's leading swipe: move the block to another page; none on a page not saved yet. */
@Composable
internal fun leadingSwipe(store: DocEditorStore, block: DocBlock, onMove: () -> Unit): SwipeAction? =
    if (store.docId == null) null else SwipeAction(Icon.arrowRight, "Move", Palette.blue, perform = onMove)

/** One block of the editor, as [DocBlockContent] draws it. */
@Composable
internal fun BlockRow(
    block: DocBlock,
    store: DocEditorStore,
    number: Int?,
    selection: MutableState<Pair<Int, Int>>,
    blockMenu: MutableState<String>,
    nav: AppNav,
) = DocBlockContent(store, block, number?.let { mapOf(block.id to it) }.orEmpty(), nav, selection, blockMenu).invoke()
