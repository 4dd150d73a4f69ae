package company.thetool.everything.features.docs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Doc-row action that launches [DeleteDocBlock] for [doc] in [scope]. */
internal class DeleteDocAction(
  private val scope: CoroutineScope,
  private val doc: DocListing,
) : () -> Unit {
  /**
   * Returns as soon as the block is launched, before the delete finishes.
   */
  override fun invoke() {
    scope.launch(block = DeleteDocBlock(doc))
  }
}
