/*
 * Builds the contents of a sequence enrollment's menu: a padded column with a Pause or Resume row
 * and a destructive Remove row, both acting on one enrollment object. The sequence id is read from
 * the enrollment and passed, with the coroutine scope, contact id, enrollments list state and
 * menu-open flag, to two remembered action builders. The callbacks they return become the rows'
 * click handlers.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.MenuRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

private class RecordSequencesRowContent(
    private val e: JsonObject,
    private val status: String,
    private val scope: CoroutineScope,
    private val enrollments: MutableState<List<JsonObject>?>,
    private val contactId: String,
    private val menu: MutableState<Boolean>,
) {

  @Composable
  operator fun ColumnScope.invoke() {
    Column(
        modifier =
            Modifier.padding(
                horizontal = 6.dp,
                vertical = 10.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
      // Read once, so that both actions target the same sequence.
      val sequenceId = e.text("sequence_id")
      val toggle =
          rememberSequenceToggleStatusAction(
              scope = scope,
              status = status,
              e = e,
              contactId = contactId,
              sequenceId = sequenceId,
              enrollments = enrollments,
              menu = menu,
          )
      val remove =
          rememberSequenceRemoveAction(
              scope = scope,
              e = e,
              sequenceId = sequenceId,
              contactId = contactId,
              enrollments = enrollments,
              menu = menu,
          )

      // Only the exact status "active" shows Pause; any other status, including an empty one,
      // shows Resume.
      MenuRow(
          title = if (status == "active") "Pause" else "Resume",
          icon = Icon.clock,
          onClick = toggle,
      )
      MenuRow(title = "Remove", icon = Icon.trash, destructive = true, onClick = remove)
    }
  }
}
