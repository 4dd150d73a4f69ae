/*
 * Optimistic allowlist removal: invoking it drops the sender from shared state immediately, then
 * launches the server delete in the given scope.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

import company.thetool.everything.data.str

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class RemoveSenderAction(
  private val scope: CoroutineScope,
  private val senders: MutableState<List<JsonObject>?>,
  private val id: String,
) : () -> Unit {
  override fun invoke() {
    // A null list stays null.
    senders.value = senders.value?.filter { it.str("id") != id }
    scope.launch { deleteAllowlistEntry(id) }
  }
}
