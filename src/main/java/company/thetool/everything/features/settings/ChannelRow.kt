/*
 * Renders one channel row inside a white box: a toggle, a colour dot, a name that switches between
 * text and an inline field, an enabled switch and a delete button, with details shown below. The
 * row keeps only local edit state. Every change goes out through onPatch as a map holding just the
 * changed keys. Expansion is owned by the caller, which passes expanded in and flips it when
 * onToggle fires.
 */
package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

// Draws a single channel row: a collapse toggle, a colour dot, an editable name,
// an enabled switch, a delete button, and the expandable details below it.
// Members used from other parts:
//   @Composable private fun WhiteBox(content: @Composable () -> Unit)
//   @Composable private fun dotColor(s: String): Color
@Composable
internal fun ChannelRow(channel: SJ,
               model: WCModel,
               expanded: Boolean,
               onToggle: () -> Unit,
               onDelete: () -> Unit,
               connect: () -> Unit,
               onPatch: (Map<String, Any?>) -> Unit) {
    WhiteBox {
        // The edit state is local to this row and resets if the row leaves composition; name is
        // seeded from the channel when editing starts.
        var editing by remember { mutableStateOf(false) }
        var name by remember { mutableStateOf("") }

        // Focus loss, the key callback and disposal can all call this, so the editing guard makes
        // repeat calls do nothing once the first call has cleared it.
        fun commit() {
            if (!editing) return
            val t = name.trim()
            // A trimmed name that is empty or unchanged sends no patch but still ends editing. For
            // example, "  News " against a stored "News" trims to "News", so nothing is sent.
            if (t.isNotEmpty() && t != channel["name"].str) onPatch(mapOf("name" to t))
            editing = false
        }
        // Leaving the page while typing takes no focus away, so the name is committed then too.
        val latestCommit = rememberUpdatedState { commit() }
        DisposableEffect(Unit) { onDispose { latestCommit.value() } }

        Row(Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Tapping only reports the toggle; the chevron and details change only when the caller
            // passes a new expanded value.
            Box(Modifier.size(28.dp).tap { onToggle() }
                .semanticsLabel(if (expanded) "Collapse" else "Expand"), contentAlignment = Alignment.Center) {
                IconView(Icon.chevronDown, 15.dp, Modifier.rotate(if (expanded) 180f else 0f), Palette.secondary)
            }
            Box(Modifier.size(10.dp).clip(CircleShape).background(dotColor(channel["color"].str)))

            // The weight gives the name the leftover width, keeping the label, switch and delete
            // button at the row's end.
            Box(Modifier.weight(1f)) {
                if (editing) {
                    // The field is capped at 160dp wide, even though the weighted box may be
                    // wider.
                    Box(Modifier.widthIn(max = 160.dp).height(30.dp)
                        .clip(capsule).background(SettingsTheme.control).border(1.dp, SettingsTheme.controlBorder, capsule)
                        .padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                        PlainField(value = name,
                            onValueChange = { name = it }, placeholder = "",
                            modifier = Modifier.fillMaxWidth(),
                            style = Type.sans(14.sp, color = Palette.ink),
                            singleLine = true,
                            onFocusChange = { if (!it) commit() }, onKey = { commit() })
                    }
                } else {
                    Text(channel["name"].str,
                        style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.tap { name = channel["name"].str; editing = true })
                }
            }
            Text(if (channel["is_enabled"].isTrue) "In widget" else "Hidden",
                style = Type.sans(11.sp, color = Palette.secondary))
            // The switch and the label beside it both read is_enabled, so neither changes until
            // the caller passes back an updated channel.
            SettingsSwitch(channel["is_enabled"].isTrue, accessibilityLabel = "In widget") { v -> onPatch(mapOf("is_enabled" to v)) }
            // Delete is forwarded directly to the caller; no confirmation is asked here.
            Box(Modifier.size(28.dp).tap { onDelete() }.semanticsLabel("Delete channel"),
                contentAlignment = Alignment.Center) { IconView(Icon.trash, 15.dp, tint = Palette.secondary) }
        }

        // The details are composed only while they are expanded or fading out.
        AnimatedVisibility(visible = expanded,
            enter = fadeIn(), exit = fadeOut()) {
            ChannelRowDetails(channel, model, onPatch, connect)
        }
    }
}
