/*
 * Renders four action buttons that share one job slot. Each button is disabled while job holds any
 * non-null value, and the key stored there ("sync", "senders" or "threads") decides which button
 * shows busy. The caller's state holders are passed straight into the launched actions.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

/**
 * All state is owned by the caller, which remembers it, so values the actions write outlive
 * recomposition of this content.
 */
@Composable
internal fun LinkedInButtonsContent(
    scope: CoroutineScope,
    job: MutableState<String?>,
    phase: MutableState<ExtPhase>,
    conversations: MutableState<Int>,
    lastSync: MutableState<Instant?>,
    auto: MutableState<JsonNode?>,
    perHour: MutableFloatState,
    progress: MutableState<Pair<Int, Int>?>,
) {
    MSButton(
        label = "Sync Conversations",
        icon = Icon.refresh.asset,
        kind = SettingsButtonKind.Outline,
        busy = job.value == "sync",
        disabled = job.value != null,
        onClick = { sync(scope, job, phase, conversations, lastSync, auto, perHour) },
    )
    // Starts the same sync as the button above but never shows busy. During a sync only the first
    // button spins, while both stay disabled.
    MSButton(
        label = "Re-sync Messages",
        icon = SettingsIconSet.chatBubble,
        kind = SettingsButtonKind.Ghost,
        disabled = job.value != null,
        onClick = { sync(scope, job, phase, conversations, lastSync, auto, perHour) },
    )
    // The label call gets the same key the busy check uses, along with the shared progress pair.
    MSButton(
        label = label(job, progress, "Fill sender info", "senders"),
        icon = Icon.refresh.asset,
        kind = SettingsButtonKind.Ghost,
        busy = job.value == "senders",
        disabled = job.value != null,
        onClick = { fillSenders(scope, job, progress) },
    )
    MSButton(
        label = label(job, progress, "Fill empty threads", "threads"),
        icon = SettingsIconSet.chatBubble,
        kind = SettingsButtonKind.Ghost,
        busy = job.value == "threads",
        disabled = job.value != null,
        onClick = { fillThreads(scope, job, progress, phase, conversations, lastSync, auto, perHour) },
    )
}
