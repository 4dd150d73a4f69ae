/*
 * Turns a card's status-change callback into a coroutine launch that runs SequenceStatusUpdate,
 * passing it the shared rows state for setSeqStatus.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Named class backing the sequence-card status-change callback.
 */
internal class SequenceStatusLauncher(
  private val scope: CoroutineScope,
  private val rows: MutableState<List<JsonObject>>,
) : (String, String) -> Unit {
  override fun invoke(id: String, status: String) {
    // Each call starts its own job, so repeated clicks can run at the same time.
    scope.launch { SequenceStatusUpdate(id, status, rows).run() }
  }
}
