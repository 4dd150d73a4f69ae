/*
 * Loads a document's recipients, signature fields and CC recipients concurrently in the caller's
 * scope, then writes each result into its own Compose state.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Starts all three queries at once, then fills the states in order.
internal suspend fun CoroutineScope.loadPrepareData(
  documentId: String,
  recipients: MutableState<List<J>>,
  fields: MutableState<List<PrepField>>,
  ccRecipients: MutableState<List<J>>,
): Unit {
  val recipientsDeferred = async {
      LoadRecipients(documentId)
    }
  val fieldsDeferred = async {
      LoadSignatureFields(documentId)
    }
  val ccDeferred = async {
      LoadCcRecipients(documentId)
    }
  // If a query fails, await rethrows here, and the states after it keep their previous values.
  recipients.value = recipientsDeferred.await()
  fields.value = fieldsDeferred.await().map { PrepField.of(it) }
  ccRecipients.value = ccDeferred.await()
}
