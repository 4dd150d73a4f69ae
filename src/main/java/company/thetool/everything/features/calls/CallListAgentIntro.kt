/*
 * Renders the opening item of the call-list agent pane inside a lazy list: a line of explanatory
 * text followed by one tappable chip per opener. A chip tap hands its opener text to
 * callListAgentPaneSend along with all the pane state received here. This composable reads only
 * agent and owns none of that state.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Profile
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import kotlinx.coroutines.CoroutineScope

/**
 * The state holders pass through untouched to callListAgentPaneSend, which is where they are read
 * and written, so the caller must supply the same instances the rest of the pane observes.
 */
@Composable
internal fun LazyItemScope.CallListAgentIntro(
    agent: AgentInfo,
    scope: CoroutineScope,
    profile: State<Profile>,
    turns: SnapshotStateList<Turn>,
    runId: MutableState<String?>,
    draft: MutableState<String>,
    error: MutableState<String?>,
    started: MutableState<Boolean>,
    proposal: MutableState<CallListProposal?>,
) {
        // In each chip the modifier order matters: clip precedes background so the fill takes the
        // capsule shape, and padding comes last so the border and tappable area enclose the text's
        // inner spacing.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(
                "Say who you want to call. Your ${if (agent.wordmark != "agent") agent.wordmark else "agent"} " +
                    "looks through your emails, calls and records and proposes a list you can trim before adding.",
                style = Type.sans(14.sp, color = Palette.secondary),
            )
            // Each opener chip sends its text as the first message.
            openers.forEach { opener ->
                Text(
                    opener,
                    style = Type.sans(14.sp, color = Palette.ink),
                    modifier = Modifier
                        .clip(capsule)
                        .background(Palette.chipFill)
                        .border(1.dp, Palette.chipBorder, capsule)
                        .keyPress(onClick = { callListAgentPaneSend(turns, scope, runId, draft, error, started, profile, proposal, opener) })
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
}
