/*
 * Renders one sequence card for a LazyColumn row, wiring its status and duplicate callbacks to
 * launchers that share the caller's coroutine scope.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Builds one sequence card from a row of the Sequences LazyColumn. */
@Composable
internal fun LazyItemScope.SequenceItemContent(
  items: List<JsonObject>,
  index: Int,
  scope: CoroutineScope,
  nav: AppNav,
  rows: MutableState<List<JsonObject>>,
) {
  val item = items[index]
  // This is keyed on scope alone, so the rows state captured at first composition is kept while
  // scope stays the same.
  val onStatus = remember(scope) { SequenceStatusLauncher(scope, rows) }
  // Remembering keeps the same callback instance across recompositions while scope and nav are
  // unchanged.
  val onDuplicate = remember(scope, nav) { SequenceDuplicateLauncher(scope, nav) }
  SequenceCard(item, onStatus, onDuplicate)
}
