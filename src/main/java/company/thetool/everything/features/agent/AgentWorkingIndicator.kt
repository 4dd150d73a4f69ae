/*
 * Shows an agent's working status as a row with a mark, a shimmering label and, when there is
 * detail text, a chevron that fades a panel with that text in and out. The label is the keyword
 * result for the detail when that is non-null, and otherwise a working verb chosen by wall-clock
 * time.
 */
package company.thetool.everything.features.agent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
fun AgentWorkingIndicator(agent: String, detail: String?) {
    var expanded by remember { mutableStateOf(false) }
    // A null detail becomes empty, so blank or whitespace-only detail hides both the chevron and
    // the panel.
    val cleanDetail = detail?.trim().orEmpty()
    // Recomposes on each frame so the fallback verb rotates over time.
    rememberFrameClock()
    // The verb advances every 2600 ms and wraps by the list size; at 7800 ms with five verbs, 7800
    // / 2600 = 3 and 3 % 5 = 3.
    val verbIndex = (System.currentTimeMillis() / 2600 % AgentThinkingWords.workingVerbs.size).toInt()
    // Keyed on detail and verbIndex, so the label is recomputed only when one of them changes, not
    // on every frame.
    val label = remember(detail, verbIndex) {
        AgentThinkingWords.keywords(detail) ?: AgentThinkingWords.workingVerbs[verbIndex]
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AgentThinkingMark(agent, 17.dp)
            AgentShimmerText("$label…", agent, Type.sans(15.sp))
            if (cleanDetail.isNotEmpty()) {
                // The chevron sits at -90 degrees while collapsed and turns to 0 when expanded.
                val rotation by animateFloatAsState(if (expanded) 0f else -90f, Motion.fold(), label = "chev")
                Box(
                    modifier = Modifier.size(24.dp).tap { expanded = !expanded },
                    contentAlignment = Alignment.Center,
                ) {
                    IconView(
                        Icon.chevronDown,
                        13.dp,
                        Modifier.rotate(rotation),
                        Palette.secondary,
                    )
                }
            }
        }
        // Checking cleanDetail here too makes the panel fade out if the detail empties while
        // expanded is still true.
        AnimatedVisibility(
            visible = expanded && cleanDetail.isNotEmpty(),
            enter = fadeIn(Motion.fold()),
            exit = fadeOut(Motion.fold()),
        ) {
            AgentThoughtText(cleanDetail)
        }
    }
}
