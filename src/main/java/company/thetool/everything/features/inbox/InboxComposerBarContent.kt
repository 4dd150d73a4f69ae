/*
 * Renders the GIF picker sheet body when invoked with a ColumnScope. Both callbacks close the
 * sheet by clearing the shared gifOpen state. A pick then downloads the GIF in the given coroutine
 * scope and stages it through the composer tools, adding an HTML img tag for email conversations.
 */
package company.thetool.everything.features.inbox

import android.text.TextUtils
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the GIF picker sheet: closes the sheet and stages the picked GIF.
internal class InboxComposerBarContent(
    val scope: CoroutineScope,
    val convo: InboxConversation,
    val tools: InboxComposerTools,
    val gifOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val onClose: () -> Unit = remember {
            { gifOpen.value = false }
        }
        // Keyed on scope, convo and tools, so the pick lambda is rebuilt whenever one of them
        // changes.
        val onPick: (GiphyResult) -> Unit = remember(scope, convo, tools) {
            { gif: GiphyResult ->
                gifOpen.value = false
                // The sheet is closed before the download starts, so it does not stay open while
                // waiting on the network.
                scope.launch {
                    // A failed download is dropped without staging anything.
                    val file = runCatching { InboxComposerService.downloadGif(gif) }.getOrNull()
                        ?: return@launch
                    if (convo.channel == InboxChannel.Email) {
                        // htmlEncode escapes quotes and angle brackets so the title cannot break
                        // out of the alt attribute, and a null title falls back to "GIF".
                        val alt = TextUtils.htmlEncode(gif.title ?: "GIF")
                        tools.stage(file, "<img src=\"${gif.full}\" alt=\"$alt\">")
                    } else {
                        // Other channels stage only the file, with no HTML.
                        tools.stage(file)
                    }
                }
            }
        }
        InboxGifContent(onClose, onPick)
    }
}
