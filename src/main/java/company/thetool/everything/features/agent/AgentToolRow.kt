/*
 * Renders a group of agent tool calls as a header row that toggles between a one-line summary and
 * the full list of steps. Open or closed state lives in a remembered flag seeded from `expanded`;
 * the chevron angle, the label text, the shimmer and the step list all read that flag. Failure and
 * pending status are taken from every call in the list and shape the header's color and animation.
 */
package company.thetool.everything.features.agent

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// A collapsible list of tool calls with a chevron, a status line and the expanded steps.
// A single call is shown as a plain tool line.
@Composable
fun AgentToolRow(calls: List<AgentToolCall>, expanded: Boolean) {
    // Because `remember` has no key, only the first `expanded` value seeds this flag, and later
    // changes to the parameter are ignored.
    val isPresented = remember { mutableStateOf(expanded) }
    if (calls.size <= 1) {
        val call = calls.lastOrNull()
        if (call != null) {
            AgentToolLine(call)
            return
        }
        // An empty list draws nothing.
        return
    }
    val anyPending = calls.any { it.pending }
    val anyFailed = calls.any { it.failed }
    // While collapsed, the summary of the latest call replaces the step count
    val displayName = if (!(isPresented.value == true)) AgentToolRow.summary(calls.last()) else ("${calls.size} steps")
    Column(Modifier.animateContentSize(Motion.fold()), Arrangement.spacedBy(10.dp), Alignment.Start) {
        // The chevron sits at 0° when open and -90° when collapsed, animated with the same fold
        // motion as the column's size change.
        val angle by animateFloatAsState(if (isPresented.value == true) 0f else -90f, Motion.fold(), label = "chev")
        // One failed call is enough to color both the chevron and the label as danger.
        val color = if (anyFailed) Palette.danger else Palette.secondary
        Row(
            Modifier.tap(pressScale = 1f) { Haptic.light(); isPresented.value = !(isPresented.value == true) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                IconView(
                    Icon.chevronDown,
                    12.dp,
                    Modifier.rotate(angle),
                    color
                )
            }
            // The shimmer shows only while collapsed with work pending; once open, the header
            // shows plain step-count text.
            if (anyPending && !(isPresented.value == true)) {
                AgentShimmerText(displayName, "anthropic", Type.sans(13.sp))
            } else {
                Text(displayName, maxLines = 1, style = Type.sans(13.sp, color = color))
            }
        }
        if (isPresented.value == true) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The expanded steps pass `true` as the second argument, unlike the single-call
                // path.
                calls.forEach { AgentToolLine(it, true) }
            }
        }
    }
}
