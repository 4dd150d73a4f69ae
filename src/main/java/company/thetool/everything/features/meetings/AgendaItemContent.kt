/*
 * Renders one agenda entry in a lazy list as a tappable row. All rows share one state holding the
 * key of the single expanded entry, so opening one entry collapses any other.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Haptic

private class AgendaItemContent(
    private val items: List<*>,
    private val store: MeetingsStore,
    private val expanded: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast is unchecked: the item at this index must be an MtgEvent, or this throws
        // ClassCastException.
        val event = items[index] as MtgEvent
        val isOpen = expanded.value == event.key
        // The callback is remembered per event, so AgendaRow gets the same lambda across
        // recompositions until the event changes.
        val onToggle: () -> Unit = remember(event) {
            {
                Haptic.light()
                // Tapping the open entry clears the state to null; tapping any other entry
                // replaces the key with its own.
                expanded.value = if (expanded.value == event.key) null else event.key
            }
        }
        Box(
            modifier = Modifier.padding(bottom = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            AgendaRow(
                store = store,
                ev = event,
                open = isOpen,
                onTap = onToggle,
            )
        }
    }
}
