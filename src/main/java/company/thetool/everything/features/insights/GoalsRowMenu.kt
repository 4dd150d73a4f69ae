/*
 * Builds the column content of a goal row's menu, holding an Edit row and a Delete row. Each row
 * first sets the shared menu flag to false and then calls the caller's callback: Edit passes the
 * item's goal entry, and Delete passes a confirmation prompt.
 */
package company.thetool.everything.features.insights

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

internal fun goalsRowMenu(
  menu: MutableState<Boolean>,
  onEdit: (J) -> Unit,
  item: J,
  onDelete: (Pair<String, List<String>>) -> Unit,
): @Composable ColumnScope.() -> Unit = {
  Column(
    modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    MenuRow(
      title = "Edit",
      icon = Icon.edit,
      onClick = {
        menu.value = false
        onEdit.invoke(item["goal"])
      }
    )
    // The prompt is paired with a one-element list holding the goal's id. It uses the goal's name
    // text and falls back to the metric label when that text is null.
    MenuRow(
      title = "Delete",
      destructive = true,
      icon = Icon.trash,
      onClick = {
        menu.value = false
        onDelete.invoke(
          "Delete goal “${item["goal"]["name"].text ?: item["metric"]["label"].str}”?" to listOf(item["goal"]["id"].str)
        )
      }
    )
  }
}
