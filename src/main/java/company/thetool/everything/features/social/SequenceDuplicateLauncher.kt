/*
 * Turns a card's duplicate callback into a coroutine launch that runs SequenceDuplicateEditor,
 * which opens the copy's edit route when a new id comes back.
 */
package company.thetool.everything.features.social

import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Named class backing the sequence-card duplicate callback.
 */
internal class SequenceDuplicateLauncher(
  private val scope: CoroutineScope,
  private val nav: AppNav,
) : (String) -> Unit {
  override fun invoke(id: String) {
    // Returns at once, and the job is bound to the given scope.
    scope.launch { SequenceDuplicateEditor(id, nav).run() }
  }
}
