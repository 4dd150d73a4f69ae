package company.thetool.everything.features.brief

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "Week so far" section holding the week card; note and edit requests are stored in the screen's state. */
internal class WeekItem(
    private val store: BriefStore,
    private val noting: MutableState<NoteRequest?>,
    private val editing: MutableState<EditRequest?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        BriefSection(title = "Week so far") {
            // Callbacks only store the request in the screen's state; a newer request overwrites
            // whatever value was there.
            WeekCard(store, onNote = { noting.value = it }, onEdit = { editing.value = it })
        }
    }
}
