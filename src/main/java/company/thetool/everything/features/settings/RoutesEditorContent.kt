/*
 * Lays out the routing-rules box: a header whose button shows or hides an add form, a help line,
 * one deletable row per route, and the animated form. Each row's delete goes through a
 * RoutesEditorAction built with that row's index. The form receives the caller-owned draft fields,
 * the routes list and the adding flag. All mutable state is held by the caller, so this class only
 * reads and writes it.
 */
package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

import kotlinx.coroutines.CoroutineScope

/** Body of the routing-rules box: header with the add button, the existing rules and the add-rule form. */
internal class RoutesEditorContent(
    private val routes: List<HookNode>,
    private val adding: MutableState<Boolean>,
    private val model: AppsModel,
    private val scope: CoroutineScope,
    private val installId: String,
    private val hook: HookNode,
    private val eventChoice: MutableState<String>,
    private val customEvents: MutableState<String>,
    private val customer: MutableState<String>,
    private val channelId: MutableState<String>,
) {
    @Composable
    operator fun invoke(appsBox: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the icon and title take the spare width, which pushes the Add rule
            // button to the row's end.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                IconView(asset = SettingsIconSet.split, size = 13.dp, tint = Palette.Secondary)
                Text("Routing rules", style = Type.sans(12.sp, FontWeight.Medium, Palette.Ink))
            }
            // The button toggles rather than sets, so the same button also closes an open form.
            SettingsButton(
                title = "Add rule",
                icon = Icon.plus.asset,
                variant = SettingsButtonKind.Ghost,
                onClick = {
                    adding.value = !adding.value
                },
            )
        }
        Text(
            "Send matching events somewhere else. Anything no rule matches posts to the channel above.",
            style = Type.sans(11.sp, color = Palette.Secondary),
        )
        // Each row's delete action captures its index into routes at this composition, so a
        // changed list gets fresh actions when it recomposes. model.busy is read for each row and
        // passed as that row's busy flag.
        routes.forEachIndexed { index, r ->
            val d = model.busy
            DeletableRow(
                contentDescription = "Delete rule",
                busy = d,
                onClick = RoutesEditorAction(scope, routes, index, model, installId, hook),
                content = {
                    RouteRowContent(r, model)
                },
            )
        }
        // This is called on the enclosing ColumnScope, so the form enters and leaves with the
        // column's vertical expand and shrink. The draft states are owned by the caller, so typed
        // values outlive the form being hidden.
        appsBox.AnimatedVisibility(
            visible = adding.value,
            content = {
                RoutesAddForm(model, eventChoice, customEvents, customer, channelId, scope, installId, hook, routes, adding)
            },
        )
    }
}
