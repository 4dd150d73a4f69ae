/*
 * Wraps the Top-to-dos content in a BriefSection titled "Top to-dos", passing along the shared
 * swipe state and the note and edit request states.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// List item holding the Top-to-dos section.
@Composable
internal fun LazyItemScope.TopTodosItem(
    store: BriefStore,
    openSwipe: MutableState<String?>,
    noting: MutableState<NoteRequest?>,
    editing: MutableState<EditRequest?>,
) {
    BriefSection(title = "Top to-dos") {
        TopTodosContent(store, openSwipe, noting, editing)
    }
}
