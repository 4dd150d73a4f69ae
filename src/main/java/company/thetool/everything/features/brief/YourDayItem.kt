/*
 * Adapts YourDay to a lazy list item, passing the current instant from now and callbacks that
 * write note and edit requests into their holders.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import java.time.Instant

@Composable
fun LazyItemScope.YourDayItem(
  store: BriefStore,
  now: MutableState<Instant>,
  noting: MutableState<NoteRequest?>,
  editing: MutableState<EditRequest?>,
) {
  // Reading now.value during composition makes this item recompose whenever now changes.
  val instant = now.value
  val onNote: (NoteRequest) -> Unit = remember { { noting.value = it } }
  val onEdit: (EditRequest) -> Unit = remember { { editing.value = it } }
  YourDay(
    store = store,
    now = instant,
    onNote = onNote,
    onEdit = onEdit,
  )
}
