/*
 * Renders a column with a row for typing a new tag name and creating it, followed by either
 * loading skeleton rows or one tappable row per tag. Pressing Create launches createTagAndApply in
 * the passed scope, and tapping a row hands that tag, the entity, the ids and both callbacks to
 * RecordTagPickerSheetAction. The caller owns both newName and tags: a null tags value means
 * loading, and an empty list shows no rows.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.RecordSheetBodyContent(
  scope: CoroutineScope,
  entity: RecordEntity,
  ids: List<String>,
  onTagged: () -> Unit,
  onDismiss: () -> Unit,
  newName: MutableState<String>,
  tags: MutableState<List<JsonObject>?>,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
    // The weight of 1f lets the field take all the width the button leaves.
    RecordTextField(
      label = "New tag",
      value = newName.value,
      onValueChange = { newName.value = it },
      modifier = Modifier.weight(1f),
    )
    // The button stays disabled for blank or whitespace-only names, so createTagAndApply is never
    // launched with them. It runs in the coroutine scope, not in composition.
    OatButton(
      label = "Create",
      enabled = newName.value.isNotBlank(),
      onClick = { scope.launch { createTagAndApply(newName, entity, ids, onTagged, onDismiss) } },
    )
  }
  // The value is read once, so the null check and the loop use the same list.
  val list = tags.value
  if (list == null) {
    // Tags are still loading.
    SkelRows(3, SkelLead.Dot, 1, rowHeight = 0.dp)
  } else {
    // Each tag gets its own row with a minimum height of 44 dp.
    list.forEach { t ->
      Row(
        modifier =
          Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .tap(pressScale = 1f, onClick = RecordTagPickerSheetAction(scope, t, entity, ids, onTagged, onDismiss)),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // A tag without a "color" text passes null straight to RecordColors.dot.
        Box(Modifier.size(9.dp).background(RecordColors.dot(t.text("color")), CircleShape))
        // A tag with no "name" text is shown as "Tag".
        Text(t.text("name") ?: "Tag", style = Type.sans(size = 16.sp, color = Palette.Ink))
      }
    }
  }
}
