package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.features.automation.J

import kotlinx.coroutines.CoroutineScope

@Composable
private fun ContractTagsFlowContent(
  tags: List<J>,
  scope: CoroutineScope,
  documentId: String,
  onTags: (List<J>) -> Unit,
  tagsOpen: MutableState<Boolean>,
  flowRowScope: FlowRowScope
) {
  // Each remove action holds this composition's tags list and its own tag t.
  tags.forEach { t ->
    CTagChip(t["name"].text ?: "", t["color"].text, remove = t.raw?.let { ContractTagRemoveAction(it, tags, onTags, scope, documentId) })
  }
  // The add pill always comes after the chips and only opens the picker.
  CAddPill("Tag") { tagsOpen.value = true }
}

/** The tag chips and add pill of a contract's associations card. */
@Composable
internal fun FlowRowScope.ContractTagsFlow(
  tags: List<J>, scope: CoroutineScope, documentId: String, onTags: (List<J>) -> Unit, tagsOpen: MutableState<Boolean>,
) = ContractTagsFlowContent(tags, scope, documentId, onTags, tagsOpen, this)
