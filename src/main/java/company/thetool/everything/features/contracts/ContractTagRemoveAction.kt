/*
 * Wraps the removal of one tag as a no-argument callback, which ContractTagsFlowContent hands to
 * CTagChip as its remove action.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class ContractTagRemoveAction(
  private val element: JsonElement,
  private val tags: List<J>,
  private val onTags: (List<J>) -> Unit,
  private val scope: CoroutineScope,
  private val documentId: String
) : () -> Unit {
  override fun invoke() {
    // Uses the tags list captured when the action was built, and wraps element in J again on each
    // call.
    removeTag(scope, documentId, onTags, tags, J(element))
  }
}
