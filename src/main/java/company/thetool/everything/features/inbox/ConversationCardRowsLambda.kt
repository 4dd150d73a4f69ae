/*
 * A function object that can be passed wherever a (LazyListScope) -> Unit content block is
 * expected. It captures every value the message rows need as fields. When invoked with the list
 * scope, it hands those values and the scope to onRowsBuilt, which builds the rows.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope

/** LazyColumn rows builder forwarding lambda. */
class ConversationCardRowsLambda(
    private val thread: InboxThread,
    private val contactName: String,
    private val tags: List<InboxTag>,
    private val highlightMsgId: Int,
    private val msgSelToken: String,
    private val expandedImageIds: List<String>,
    private val convo: InboxConversation,
    private val onChanged: () -> Unit,
    private val selection: Pair<String?, MutableState<String?>>,
    private val selectedIds: List<String>,
    private val actions: MessageActions,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val locColors: Map<String, Color>,
    private val onLocationIntent: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Arguments are positional and listScope goes last. contactName and msgSelToken are both
        // String, expandedImageIds and selectedIds are both List<String>, and onChanged and
        // onLocationIntent share a type, so a swap would still compile.
        onRowsBuilt(
            thread,
            contactName,
            tags,
            highlightMsgId,
            msgSelToken,
            expandedImageIds,
            convo,
            onChanged,
            selection,
            selectedIds,
            actions,
            scope,
            listState,
            locColors,
            onLocationIntent,
            listScope,
        )
    }
}
