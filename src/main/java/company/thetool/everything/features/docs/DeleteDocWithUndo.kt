package company.thetool.everything.features.docs

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

/**
 * Removes a doc from the local list and deletes it on the server, then shows a
 * "Deleted" toast whose Undo puts the row back at the top and calls `restore`.
 */
internal class DeleteDocWithUndo(
  private val scope: CoroutineScope,
  private val docs: MutableState<List<DocListing>?>,
  private val doc: DocListing,
) : () -> Unit {
  override fun invoke() {
    val before = docs.value
    // A null list stays null; otherwise every row with this doc's id is removed.
    docs.value = before?.filter { it.id != doc.id }
    val undo = java.util.UUID.randomUUID().toString()

    scope.launch {
      // A failed delete takes the Undo toast away, puts the row back at the top and shows an error.
      runCatching { DocsService.delete(doc.id) }.onFailure {
        if (it is CancellationException) return@onFailure
        Toasts.dismiss(undo)
        docs.value = listOf(doc) + (docs.value ?: emptyList()).filter { it.id != doc.id }
        Toasts.error("Couldn't delete")
      }
    }

    // The toast appears at once, without waiting for the server delete.
    Toasts.show(Toast(
      id = undo,
      title = "Deleted",
      actionLabel = "Undo",
      onAction = {
        docs.value = listOf(doc) + (docs.value ?: emptyList())
        scope.launch {
          runCatching { DocsService.restore(doc.id) }.onFailure {
            docs.value = docs.value?.filter { it.id != doc.id }
            Toasts.error("Couldn't restore")
          }
        }
      },
    ))
  }
}
