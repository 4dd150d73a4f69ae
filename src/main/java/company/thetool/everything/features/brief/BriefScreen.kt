package company.thetool.everything.features.brief

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import company.thetool.everything.data.AppSession
import company.thetool.everything.nav.Href
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.collectAsStateValue
import company.thetool.everything.ui.kit.rememberFlag

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The brief, the home surface: a greeting, the live read, the financial snapshot and the tool residue.
 */
@Suppress("LongMethod")
@Composable
fun BriefScreen(
    href: Href,
) {
    val shared = BriefStore.shared
    val profile = AppSession.profile.collectAsStateValue()
    // Tied to this composition: reads and revisions launched from resume or from the note sheet
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // One clock for the whole page, ticked by the loop below.
    val nowState = remember { mutableStateOf(Instant.now()) }
    var now by nowState

    val historyOpen = rememberFlag()
    val editing = remember { mutableStateOf<EditRequest?>(null) }
    var editRequest by editing
    val noting = remember { mutableStateOf<NoteRequest?>(null) }
    var noteRequest by noting
    // The one swipe row left open across the sections.
    val openSwipe = remember { mutableStateOf<String?>(null) }
    // Read during composition. Writes from the href effect or from setToolScope update it on the
    // next pass.
    val toolScope = BriefScopeSelection.value

    // On first mount and whenever the href's brief changes, apply it as the scope and clear any
    // stale label.
    LaunchedEffect(href.param("brief")) {
        // A missing brief param leaves the current selection and label as they are.
        href.param("brief")?.let {
            BriefScopeSelection.value = it
            BriefScopeSelection.label = null
        }
    }
    // Let the store know the screen appeared.
    LaunchedEffect(Unit) { observeAppear(shared) }

    // On every resume after the first, take a fresh read in the background.
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    DisposableEffect(lifecycle) {
        // Per-registration flag: if the lifecycle key changes, the effect restarts and the first
        // resume of the new lifecycle is skipped too. Adding an observer to a lifecycle that is
        // already RESUMED replays ON_RESUME right away, so that replayed event is the one skipped
        // here.
        var skippedFirst = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (!skippedFirst) {
                    // The opening appear call already read for the initial mount.
                    skippedFirst = true
                } else {
                    // Decide from the state at the moment the deferred block runs, not the moment the
                    // resume fired.
                    scope.launch {
                        // A run still running with no runId on the brief has nothing to refetch
                        // yet, so only the live read is refreshed. Every other case refetches the
                        // brief.
                        if (shared.run?.status == "running" && shared.brief?.runId == null) {
                            shared.loadLive()
                        } else {
                            shared.refetch()
                        }
                    }
                }
            }
        }
        lifecycle.addObserver(observer)
        BriefScreenDisposable(lifecycle, observer)
    }
    // Resume poll while a revision is in flight, spaced out once it has stalled.
    LaunchedEffect(shared.pending, shared.brief?.runId, shared.stalled) {
        // Polls only while a revision is pending and the brief has a runId. Any change to these
        // three keys cancels the loop and starts a new one, so flipping stalled restarts the wait
        // at the new spacing.
        if (!shared.pending || shared.brief?.runId == null) return@LaunchedEffect
        while (isActive) {
            // 15 s while the revision moves, 60 s once it has stalled.
            val interval = if (shared.stalled) 60_000L else 15_000L
            // The delay runs even in the background. Only the fetch after it is gated on the
            // lifecycle.
            delay(interval)
            // Read the lifecycle inline: RESUMED or later means foreground and not mid-transition.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                shared.refetch()
            }
        }
    }
    // The silence bar's grace tick: once the run's grace lapses, stamp the wait so the panel
    // settles. Keyed on the statuses and on when the run was received.
    LaunchedEffect(shared.brief?.status, shared.run?.status, shared.receivedAt) {
        // A null from graceRemaining means no grace is running, and nothing is scheduled.
        // ageSeconds is the time since the run was received: received 4 500 ms ago gives 4.5.
        val wait = BriefRunReading.graceRemaining(
            shared.brief,
            shared.run,
            sinceReceipt = (Instant.now().toEpochMilli() - shared.receivedAt.toEpochMilli()) / 1000.0,
        ) ?: return@LaunchedEffect
        // A 50 ms margin so the stamp lands after the grace has lapsed. For example, 2.5 s left
        // gives a 2 550 ms delay. A change to any key cancels this pending stamp and computes a
        // fresh wait.
        delay((wait * 1000).toLong() + 50)
        shared.waitNow = Instant.now()
    }
    // Keep relative times like "live 2m ago" current by ticking the clock once a minute.
    LaunchedEffect(Unit) {
        // Counts minutes since mount. The read fires at minutes 3, 6, 9 and so on, and never on
        // the first tick.
        var tick = 0
        while (isActive) {
            delay(60_000L)
            now = Instant.now()
            tick++
            // Every third minute take a fresh read, so a revision started elsewhere shows up.
            if (tick % 3 == 0 && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // loadLive is called before reviseIfMoved, in that order.
                shared.loadLive()
                shared.reviseIfMoved()
            }
        }
    }

    // Recomputed whenever the clock ticks, so a greeting that depends on the time of day follows
    // the minute tick in the system time zone.
    val greeting = BriefGreeting.line(profile?.fullName, profile?.id, ZonedDateTime.ofInstant(now, ZoneId.systemDefault()))

    Page { padding ->
        BriefPageContent(shared, greeting, historyOpen, toolScope, noting, editing, nowState, openSwipe)(this, padding)
    }

    // The sheets sit outside Page, so they are not bound by the page's layout.
    if (historyOpen.value) {
        BriefHistorySheet(onDismiss = { historyOpen.value = false })
    }
    // Copied to a local so the null check smart-casts. onAct uses the request captured at this
    // composition.
    val edit = editRequest
    BriefWritingSheet(
        open = edit != null,
        title = edit?.title.orEmpty(),
        placeholder = "Write it the way it should read",
        action = "Save",
        seed = edit?.text.orEmpty(),
        onDismiss = { editRequest = null },
        onAct = { value -> if (edit != null) shared.edit(edit.target, value) },
    )
    // A null key asks for a revision of the whole brief. A non-null key revises that one item
    // only, which the hint text reflects.
    val note = noteRequest
    BriefWritingSheet(
        open = note != null,
        title = "Tell the agent",
        eyebrow = note?.line,
        hint = if (note?.key == null) {
            "The agent re-thinks the brief with your note in mind."
        } else {
            "The agent re-thinks this one and leaves the rest of the brief alone."
        },
        placeholder = "What did it get wrong?",
        action = "Send",
        seed = "",
        onDismiss = { noteRequest = null },
        onAct = { text ->
            note?.let { request ->
                scope.launch { sendNote(shared, request, text) }
            }
        },
    )
}

// ISO date like "2026-05-03" -> "03/05/26" for brief date labels. Leaves a non-ISO string untouched.
internal fun shortBriefDate(iso: String): String {
    // The regex guard guarantees split yields exactly three parts, so the indexing below cannot
    // fail; "2026-5-3" is returned unchanged.
    if (!Regex("""^\d{4}-\d{2}-\d{2}$""").matches(iso)) return iso
    val p = iso.split("-")
    return "${p[2]}/${p[1]}/${p[0].takeLast(2)}"
}

// Today's date in UTC as an ISO string.
internal fun todayIso(now: Instant): String {
    // The date rolls over at UTC midnight, not at the device's local midnight.
    val d = java.time.ZonedDateTime.ofInstant(now, java.time.ZoneOffset.UTC).toLocalDate()
    // Zero padding keeps the result in the shape shortBriefDate accepts, e.g. year 2026, month 5,
    // day 3 gives "2026-05-03".
    return "%04d-%02d-%02d".format(d.year, d.monthValue, d.dayOfMonth)
}

@Composable
internal fun Footer(store: BriefStore) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter).padding(top = 36.dp),
    ) {
        Hairline()
        Row(
            Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.45f))
            // With no sources, a fallback line is shown instead of a bare "Read from".
            if (store.payload.sources.isEmpty()) {
                Text("Your brief, written fresh each morning", style = style)
            } else {
                Text("Read from", style = style)
                for (s in store.payload.sources) {
                    ChannelGlyph(s, 15.dp)
                }
            }
        }
    }
}
