/*
 * Shows the folder picker only while folderFor yields a conversation, and turns a label pick into
 * a call to move. Both dismissing and picking pass null to setSelectedFolderFor. A pick clears it
 * before calling move, and target is captured by let, so move still gets that conversation.
 */
package company.thetool.everything.features.inbox

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.data.GmailLabel

import kotlinx.coroutines.CoroutineScope

/** The rising card's "Move to folder" leg: the Gmail-label picker sheet, forwarding its pick into
 *  [move]. */
private class RisingCardMoveSheet(
    private val folderFor: MutableState<InboxConversation?>,
    private val onRemoved: (InboxConversation) -> Unit,
    private val scope: CoroutineScope,
    private val shown: Animatable<Float, AnimationVector1D>,
    private val onClose: () -> Unit,
    private val onRestored: (InboxConversation, Int) -> Unit,
    private val model: MutableState<InboxStackModel>,
) {
    /**
     * As a ColumnScope extension, this must be called with a column receiver, such as inside a
     * Column's content.
     */
    @Composable
    fun ColumnScope.RisingCard() {
        // When selectedFolderFor returns null, the let block is skipped and no sheet is emitted.
        selectedFolderFor(folderFor)?.let { target ->
            MoveToFolderSheet(
                onDismiss = { setSelectedFolderFor(folderFor, null) },
                onLabelPicked = { label: GmailLabel ->
                    setSelectedFolderFor(folderFor, null)
                    move(
                        scope,
                        model,
                        onRemoved,
                        shown,
                        onClose,
                        onRestored,
                        target,
                        label,
                    )
                },
            )
        }
    }
}
