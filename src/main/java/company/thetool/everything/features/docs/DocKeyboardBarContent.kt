/*
 * Connects the editor's keyboard toolbar to the document store and to shared UI state, and serves
 * as the content lambda of an animated visibility block. Each toolbar callback either calls a
 * store operation, such as marks, indent, task conversion or undo, or sets a MutableState that
 * another part of the screen reads, such as the plus menu, the link prompt or the block menu. The
 * mark, indent, task and block-menu callbacks do nothing when no block is focused.
 */
package company.thetool.everything.features.docs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class DocKeyboardBarContent(
    private val focusedBlock: DocBlock?,
    private val store: DocEditorStore,
    private val pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val focusManager: FocusManager,
    private val selectionDelegate: MutableState<Pair<Int, Int>>,
    private val plusForDelegate: MutableState<String?>,
    private val linkPromptDelegate: MutableState<Boolean>,
    private val photoAfterDelegate: MutableState<String?>,
    private val blockMenuDelegate: MutableState<String?>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(call: AnimatedVisibilityScope) {
        // The photo callback stores the focused block's id before the picker opens, because the
        // picker's result arrives later; with nothing focused it stores null and still opens the
        // picker. Dismiss clears focus first and then ends editing on whichever block the store
        // still has focused.
        DocKeyboardBar(
            block = focusedBlock,
            selection = selectionDelegate.value,
            onTogglePlus = {
                val id = store.focusId
                // The title never gets the plus menu; tapping again on the same block closes it.
                if (id != null && id != "doc-title") {
                    val cur = plusForDelegate.value
                    // Example: with the plus menu open for block A, a tap while A is focused sets
                    // it to null, and a tap while B is focused moves the menu to B.
                    plusForDelegate.value = if (cur == id) null else id
                }
            },
            onMark = { mark ->
                if (focusedBlock != null) {
                    // The selection's start and end are read when the button is tapped and bound
                    // the range the mark toggles on.
                    store.toggleMark(
                        focusedBlock.id,
                        mark,
                        selectionDelegate.value.first,
                        selectionDelegate.value.second,
                    )
                }
            },
            onToggleLink = { linkPromptDelegate.value = true },
            onIndent = {
                focusedBlock?.let { b ->
                    if (store.canIndent(b.id)) {
                        // One button both indents and outdents: when the store reports that the
                        // block cannot indent, the same tap outdents it instead.
                        store.indent(b.id)
                    } else {
                        store.outdent(b.id)
                    }
                }
            },
            onToggleTask = {
                focusedBlock?.let { b ->
                    val next = if (b.list?.kind == DocListKind.Task) DocBlockStyle.Text
                              else DocBlockStyle.Todo
                    store.convert(b.id, next)
                }
            },
            onPickPhoto = {
                photoAfterDelegate.value = focusedBlock?.id
                pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onBlockMenu = { focusedBlock?.let { blockMenuDelegate.value = it.id } },
            onUndo = { store.undo() },
            onDismiss = {
                focusManager.clearFocus()
                store.focusId?.let { store.endEditing(it) }
            },
        )
    }
}
