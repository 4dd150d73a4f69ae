/*
 * Adapts BriefHero to a lazy list item, choosing its greeting and turning three state holders into
 * callbacks that set them.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import company.thetool.everything.ui.kit.Haptic

@Composable
fun LazyItemScope.BriefHeroItem(
  store: BriefStore,
  defaultGreeting: String,
  historyOpen: MutableState<Boolean>,
  noting: MutableState<NoteRequest?>,
  editing: MutableState<EditRequest?>,
) {
  // A null greeting from BriefScopeSelection falls back to defaultGreeting.
  val s = BriefScopeSelection.greeting ?: defaultGreeting
  // Keyed on historyOpen, so a new holder gets a new callback; it gives light haptic feedback
  // before setting history open.
  val onHistory: () -> Unit = remember(historyOpen) {
    {
      Haptic.light()
      historyOpen.value = true
    }
  }
  val onNote: (NoteRequest) -> Unit = remember { { noting.value = it } }
  val onEdit: (EditRequest) -> Unit = remember { { editing.value = it } }
  BriefHero(
    store = store,
    greeting = s,
    onHistory = onHistory,
    onNote = onNote,
    onEdit = onEdit,
  )
}
