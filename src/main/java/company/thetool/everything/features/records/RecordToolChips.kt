/*
 * Draws one tappable chip per tech-stack tool inside a flow row, each with a logo and a label.
 * Tapping a chip sets that chip's own remembered flag, which opens an anchored panel holding a
 * single destructive Remove entry. Choosing Remove clears the flag and launches
 * removeTechStackItem on the caller's scope with the model, the stack list and the tapped tool.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The tools list drives the chips, while the stack list is only passed through to
 * removeTechStackItem.
 */
@Composable
fun FlowRowScope.RecordToolChips(
    tools: List<JsonObject>,
    scope: CoroutineScope,
    model: RecordDetailModel,
    stack: List<JsonObject>,
) {
    tools.forEach { tool ->
        val menu = remember { mutableStateOf(false) }
        // The Box holds the chip and its panel together so the panel is placed against that chip.
        Box {
            Row(
                modifier = Modifier
                    .height(28.dp)
                    .clip(capsule)
                    .background(Palette.oat)
                    .tap(onClick = { menu.value = true }) {}
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both values come from text lookups that may be null, for example a row that has
                // a domain but no name.
                CompanyLogo(
                    name = tool.text("name"),
                    domain = tool.text("domain"),
                    size = 18.dp,
                )
                // The label falls back from name to domain to an empty string, so a row holding
                // only a domain shows that domain.
                Text(
                    text = tool.text("name") ?: tool.text("domain") ?: "",
                    style = Type.sans(13.sp, FontWeight.Medium, Palette.ink),
                )
            }
            AnchoredPanel(
                expanded = menu.value,
                onDismiss = closeMenu(menu),
                width = 200.dp,
            ) {
                Column(Modifier.padding(horizontal = 6.dp, vertical = 10.dp)) {
                    MenuRow("Remove", Icon.trash, destructive = true) {
                        // The menu is closed before the removal starts, so the panel hides without
                        // waiting for the launched work.
                        menu.value = false
                        scope.launch { removeTechStackItem(model, stack, tool) }
                    }
                }
            }
        }
    }
}
