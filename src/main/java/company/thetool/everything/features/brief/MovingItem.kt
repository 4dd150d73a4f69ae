/*
 * Wraps the moving section's content in a BriefSection titled "What's moving", so that it forms
 * one entry of a lazy list.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// List item holding the moving section.
@Composable
internal fun LazyItemScope.MovingItem(
    store: BriefStore,
    noting: MutableState<NoteRequest?>,
    editing: MutableState<EditRequest?>,
) {
    BriefSection(title = "What's moving") { MovingContent(store, noting, editing) }
}
