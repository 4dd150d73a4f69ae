/*
 * Turns one field's focus-change callback into an object that holds the screen's shared state and
 * forwards each FocusState to prepareScreenFocus with that field's id.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function1

class PrepareFieldFocusAction(
  val documentId: String,
  val focused: MutableState<String?>,
  val fieldValues: SnapshotStateMap<String, String>,
  val errors: SnapshotStateMap<String, String?>,
  val scope: CoroutineScope,
  val fieldId: String,
) : Function1<FocusState, Unit> {
  public override operator fun invoke(it: FocusState) {
    // Every focus change reuses the same scope, maps and focused state captured here.
    prepareScreenFocus(documentId, focused, fieldValues, errors, scope, fieldId, it)
  }
}
