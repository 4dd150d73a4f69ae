/*
 * Shows why an agent run failed, picking the card from the run's error code. A missing CLI or a
 * signed-out CLI routes to AgentSetupCard, built from the agent's names in AgentInfo. Every other
 * code becomes one message in a tinted danger-coloured box. The store supplies the device noun
 * used in all the wording. It also holds the sign-in flag that switches the signed-out button's
 * label, and the requestSignIn call that button launches.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch

// Renders the error card for a failed agent run, choosing a message and action
// from the run's error code.
@Composable
internal fun AgentRunError(run: AgentRun, store: AgentChatStore) {
    // The id, cli and vendor names fill the setup cards' titles, details and button label.
    val info = AgentInfo.of(run.agent)
    val device = store.deviceNoun
    // Scope follows the composition, so a sign-in request launched from the button is cancelled if
    // this card leaves the screen.
    val scope = rememberCoroutineScope()

    // Setup problems get a set-up card; everything else gets a plain error message.
    when (run.errorCode) {
        "cli_missing" -> AgentSetupCard(
            agent = info.id,
            title = "Install ${info.cli}",
            detail = "${info.cli} isn't installed on your $device, so this didn't run. " +
                "Install it, sign in once, then send again.",
        )
        "auth_required" -> AgentSetupCard(
            agent = info.id,
            title = "Signed out",
            detail = "${info.cli} on your $device is signed out, so this didn't run.",
            triple = Triple(
                if (store.signInRequested) "Finish signing in on your $device" else "Connect to ${info.vendor}",
                store.signInRequested,
            ) { scope.launch { store.requestSignIn() } },
        )
        else -> {
            // Unknown codes fall back to run.error, or a generic line when that is null. For
            // example, "timeout" on a "PC" always shows the five-minute restart text and ignores
            // run.error.
            val text = when (run.errorCode) {
                "timeout" -> if (device == "PC") {
                    "This never reached your PC. The helper wasn't running while it was " +
                        "queued, so nothing picked it up. It restarts itself within five " +
                        "minutes; send again once it is back."
                } else {
                    // Off the PC, a timeout prefers the run's own error text, unlike the PC branch
                    // above.
                    run.error ?: "This never reached your $device. The helper wasn't running " +
                        "while it was queued, so nothing picked it up. Once it's back, send " +
                        "again."
                }
                // The run's own error text is shown when present; the fallback only when it is null.
                "rewind_failed" -> run.error
                    ?: "Couldn't rewind this conversation on your $device, so the edit wasn't run. Send it as a new message instead."
                "session_not_found" ->
                    "This chat's session was cleared on your $device. Send again to start fresh."
                "interrupted" -> "Your $device stopped answering partway through. It most " +
                    "likely slept, or the desktop app restarted. Everything the agent " +
                    "had worked out so far is still in this conversation: ask again to " +
                    "pick it up."
                else -> run.error ?: "Something went wrong on your $device."
            }
            // Full width, clipped to a 14dp continuous shape, over an 8% alpha danger tint.
            Text(
                text,
                style = Type.sans(14.sp, color = Palette.danger, lineHeight = 19.sp),
                modifier = Modifier.fillMaxWidth()
                    .clip(ContinuousShape(14.dp))
                    .background(Palette.danger.copy(alpha = 0.08f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
}
