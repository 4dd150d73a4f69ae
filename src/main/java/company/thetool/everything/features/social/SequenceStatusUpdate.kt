package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/**
 * Named class backing the `setSeqStatus` launch inside a sequence-status click.
 */
internal class SequenceStatusUpdate(
  private val id: String,
  private val status: String,
  private val rows: MutableState<List<JsonObject>>,
) {
  suspend fun run() {
    // Only the MutableState holder is kept, not a snapshot of its value, so this update works
    // against the live rows state.
    setSeqStatus(id, status, UpdateRows(rows))
  }
}
