/*
 * Draws row i of a tag picker list as a colour dot, the tag name and, if the tag's id is in the
 * selection, a check mark. A tap anywhere on the row passes that id to onToggle, and the caller
 * keeps the selection state.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
internal fun TagPickerSheetItem(items: List<J>, onToggle: (String) -> Unit, on: State<Collection<String>>, scope: LazyItemScope, i: Int) {
  // i must be a valid index into items, or this lookup throws.
  val t = items[i]
  val id = t["id"].text ?: ""
  Row(
    // rows keep full size while pressed
    Modifier.fillMaxWidth().tap(pressScale = 1f) { onToggle(id) }.padding(horizontal = Metrics.gutter, vertical = 11.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // The tag's colour text goes to cHex, with Palette.oat as the fallback argument.
    Box(Modifier.size(10.dp).background(cHex(t["color"].text, Palette.oat), CircleShape))
    // weight(1f) lets the name take the space between the dot and the check, which pushes the
    // check to the row's end.
    Text(t["name"].text ?: "", style = Type.sans(16.sp, color = Palette.ink), modifier = Modifier.weight(1f))
    // Reading on.value here makes the row recompose when the selection changes, so the check mark
    // follows each toggle.
    if (id in on.value) IconView(Icon.check, 15.dp)
  }
}
