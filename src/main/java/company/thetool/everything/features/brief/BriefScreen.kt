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
import company.thetool.everything.ui.kit.collectAsStateValue
import company.thetool.everything.ui.kit.rememberFlag
import company.thetool.everything.ui.widgets.SurgeupBandRule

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
    var now by remember { mutableStateOf(Instant.now()) }

    val historyOpen = rememberFlag()
    var editRequest by remember { mutableStateOf<EditRequest?>(null) }
    var noteRequest by remember { mutableStateOf<NoteRequest?>(null) }
    // The row key a capture highlights until it is revealed.
    var highlightKey by remember { mutableStateOf<Any?>(null) }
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
    LaunchedEffect(Unit) { shared.appear() }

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
        onDispose { lifecycle.removeObserver(observer) }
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
            ageSeconds = (Instant.now().toEpochMilli() - shared.receivedAt.toEpochMilli()) / 1000.0,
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

    Page {
        // The page is laid out as a capped, centered column; every child inherits the cap through
        // the modifier chain.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .widthIn(max = BriefReading.MAX_WIDTH_DP.dp)
                .fillMaxWidth(),
        ) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = greeting,
                color = Ink.c1,
                fontFamily = Murmur,
                fontWeight = FontWeight.Medium,
                fontSize = if (!IsPhone) 33.sp else FragmentReading.POINT_HAND.sp,
            )
            // The chapter tab beside the greeting.
            BriefChapterBar(brief = shared.brief, openHistory = { historyOpen.value = true })
            when (shared.phase) {
                Phase.Loading -> {
                    Text(
                        text = "Tucking in…",
                        color = Ink.c4,
                        fontStyle = FontStyle.Italic,
                        fontSize = FragmentReading.DEFAULT_HAND.sp,
                    )
                }
                Phase.Failed -> FailureBlock(message = shared.message)
                Phase.Ready -> when {
                    // Ready can still carry no brief. In that case NoBrief shows the store's
                    // message instead of the content.
                    shared.brief == null -> NoBrief(shared.message)
                    else -> Column(verticalArrangement = Arrangement.spacedBy(BriefReading.BLOCK_SPACING.dp)) {
                        // Reader frame: everything that is not pure prose sits in a rounded, lightly
                        // tinted surface. Each sub-composable renders nothing when it has nothing to
                        // show, so the frame only appears when ReaderFrame.isVisible says at least one
                        // framed item exists.
                        val surgeupWindows =
                            shared.brief?.fragments?.extras?.alerts?.content?.windows
                        // These flags are computed here only to decide whether the frame shows.
                        // The framed composables get the raw sections.
                        val hasLives = shared.live?.sourceStates()?.isNotEmpty() == true
                        val hasRelated = shared.brief?.fragments?.related?.let { section ->
                            section is Fragment.Items && section.items.isNotEmpty()
                        } == true
                        val hasSignals = shared.brief?.fragments?.signals?.content?.signals
                            ?.isNotEmpty() == true
                        if (
                            ReaderFrame.isVisible(
                                shared.brief?.greeting,
                                shared.live,
                                surgeupWindows,
                                shared.brief?.fragments?.picks,
                                shared.brief?.fragments?.brief,
                                hasLives,
                                hasRelated,
                                hasSignals,
                            )
                        ) {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = Ink.c1.copy(alpha = 0.025f),
                            ) {
                                Column(
                                    modifier = Modifier.padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(BriefReading.BLOCK_SPACING.dp),
                                ) {
                                    // Re-checked with ?.let because shared.brief is read again
                                    // here rather than smart-cast from the check above.
                                    shared.brief?.let { brief -> PendingStrip(brief = brief, store = shared) }
                                    LiveNow(
                                        readiness = shared.live,
                                        html = shared.brief?.recommendationsHtml,
                                        windows = SurgeupWindows.parse(
                                            shared.brief?.fragments?.extras?.alerts?.content,
                                        ),
                                        now = now,
                                        store = shared,
                                    )
                                    ForYou(
                                        html = shared.brief?.pickHtml,
                                        picks = shared.brief?.fragments?.picks,
                                    )
                                    FinancialNumbers(
                                        brief = shared.brief?.fragments?.brief,
                                        readiness = shared.live,
                                        quote = shared.shot,
                                        requestEdit = { editRequest = it },
                                    )
                                    AddedSinceLast(section = shared.brief?.fragments?.related)
                                    CrossModuleSignals(
                                        section = shared.brief?.fragments?.signals,
                                        store = shared,
                                    )
                                }
                            }
                        }
                        // Pure-prose bands stay unframed on the page surface.
                        SurgeupBandRule()
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Text("from the brief", color = Ink.c2, fontStyle = FontStyle.Italic, fontSize = 13.sp)
                            Spacer(Modifier.weight(1f))
                            Text(
                                text = "Situation",
                                color = Ink.c1,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier
                                    .padding(horizontal = 8.dp, vertical = 5.dp),
                            )
                        }
                        SituationNote(situation = shared.situation)
                        // capture marks a row key and revealHighlight clears it, so at most one
                        // row is highlighted at a time.
                        ToolResidue(
                            residue = shared.brief?.fragments?.focused(toolScope),
                            highlight = highlightKey,
                            revealHighlight = { highlightKey = null },
                            capture = { highlightKey = it },
                            requestNote = { noteRequest = it },
                            toolScope = toolScope,
                            setToolScope = { BriefScopeSelection.value = it },
                        )
                        BriefSignature(
                            fragments = shared.brief?.fragments,
                        )
                        NotesSection(
                            notes = shared.brief?.fragments?.notes,
                            toggle = { target, text -> shared.toggle(target, text) },
                        )
                        // A blank margin note is passed as null, so the footer sees either real
                        // text or nothing.
                        BriefFooter(
                            shared = shared,
                            newNumbers = shared.brief?.fragments?.brief?.marginNote?.takeIf { it.isNotBlank() },
                        )
                        CopyLearnedPreferences(shared = shared)
                        AlsoAskLexiconEditor(shared = shared)
                    }
                }
            }
            // Outside the phase switch, so it renders while loading and after a failure as well.
            LifeInThePast(
                brief = shared.brief,
                store = shared,
                openLink = { _ -> },
            )
        }
        // The toast sits at the bottom of the page on the shell's own colors.
        shared.toast?.let { toast ->
            Text(
                text = toast,
                color = Market.c1,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 96.dp)
                    .shadow(12.dp, RoundedCornerShape(24.dp))
                    .clip(RoundedCornerShape(24.dp))
                    .background(Market.bg)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }

    // The sheets sit outside Page, so they are not bound by the page's width cap.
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
                scope.launch { shared.revise(request.key, text) }
            }
        },
    )
}
