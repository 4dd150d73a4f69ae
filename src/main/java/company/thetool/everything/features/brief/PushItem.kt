/*
 * Wraps the push-forward content in a BriefSection titled "Push forward", so that it forms one
 * entry of a lazy list.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// List item holding the push-forward section.
@Composable
internal fun LazyItemScope.PushItem(
    store: BriefStore,
    noting: MutableState<NoteRequest?>,
    editing: MutableState<EditRequest?>,
) {
    BriefSection(title = "Push forward") { PushContent(store, noting, editing) }
}
