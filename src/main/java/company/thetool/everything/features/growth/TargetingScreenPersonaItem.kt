/*
 * Draws one persona as a row of cells. For each entry of personaColumns, in list order, a Box of
 * that column's width holds a PersonaCell built from the header, the persona and the current
 * companies.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.settings.JsonNode

import kotlin.jvm.functions.Function4

// Renders one persona row of the pinned table, one fixed-width cell per persona column.
internal class TargetingScreenPersonaItem(private val companies: MutableState<List<JsonNode>>) :
    Function4<RowScope, JsonNode, Composer, Int, Unit> {
  @Composable
  override fun invoke(pinnedTable: RowScope, p: JsonNode, it: Composer, int: Int) {
      val companies = companies
      personaColumns.forEach { (header, column) ->
        Box(modifier = Modifier.width(column.second.dp).padding(horizontal = 12.dp)) {
          PersonaCell(header, p, companies.value ?: emptyList())
        }
      }
  }
}
