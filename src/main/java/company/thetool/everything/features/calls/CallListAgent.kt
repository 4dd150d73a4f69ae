/*
 * Runs a chat sheet in which the user describes a call list in words and a coding agent proposes
 * matching contacts. Sending posts the message to the list-assistant route and stores the returned
 * run id. An effect keyed on that id polls the run row, then turns its assistant text into a reply
 * turn and an optional proposal. A second effect keyed on the proposal's ids loads the missing
 * contacts into a shared map. ProposalCard shows those contacts with tick circles over that map
 * and the unticked ids, then hands the still-ticked ids to its onAdd callback.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.data.obj
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.SendArrowIcon
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRow
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Hands list-building to the profile's own coding agent: queues a run through
// the list-assistant route, polls claude_runs until it finishes, then reads the
// assistant's text from claude_run_events. The result is a list of rows, not a
// single answer.
internal val openers = listOf(
    "People who opened my emails this week",
    "Everyone I called last month who said they already have something in place",
    "Replied to me but I haven't called them yet",
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CallListAgentPane(onDismiss: () -> Unit) {
    val agent = AgentInfo.current()
    val profile by AppSession.profile.collectAsState()
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()

    // The conversation so far. Turn's first argument is true for the user's messages (added in
    // send) and false for the agent's replies (added when a run finishes).
    val turns = remember { mutableStateListOf<Turn>() }
    var draft by remember { mutableStateOf("") }
    // Non-null while a run is queued or in progress. send does nothing while it is set, and it is
    // the key of the polling effect, which sets it back to null on each of its exits.
    var runId by remember { mutableStateOf<String?>(null) }
    // The running row's partial_text, shown by the working item while runId is set.
    var streaming by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Whether any message has been sent. send passes its previous value as the "continue" flag,
    // and it turns off the opener chips after the first send.
    var started by remember { mutableStateOf(false) }

    // What the agent last found. Replaced wholesale on each refinement, not
    // merged.
    val proposalState = remember { mutableStateOf<CallListProposal?>(null) }
    var proposal by proposalState
    // id -> resolved row, filled in the background.
    val people = remember { mutableStateMapOf<String, BlitzPerson>() }
    // Ids the user has ticked off the current proposal. It is cleared whenever a new proposal is
    // parsed, so each refinement starts with every candidate included.
    val unticked = remember { mutableStateListOf<String>() }
    // Passed as a State object to ProposalItem, like proposalState, so the card sees loading start
    // and stop.
    val hydratingState = remember { mutableStateOf(false) }
    var hydrating by hydratingState

    // Candidates are resolved once per proposed set of ids, not on every
    // check toggle, so the card keeps its values as you tick things off.
    LaunchedEffect(proposal?.ids) {
        val ids = proposal?.ids ?: return@LaunchedEffect
        // people is never cleared, so contacts resolved for an earlier proposal are reused. For
        // example, a proposal of [a, b, c] with a already loaded fetches only [b, c].
        val missing = ids.filterNot { it in people }
        if (missing.isEmpty()) return@LaunchedEffect
        hydrating = true
        for (p in BlitzPerson.load(missing)) people[p.id] = p
        hydrating = false
    }

    // Starts one agent run for a user message. It is used by the input field, the send button and
    // the opener chips.
    fun send(text: String) {
        // Trimming means "  hi " is sent as "hi", and input that is only whitespace is dropped by
        // the check below.
        val message = text.trim()
        // A second message cannot be queued while runId is set, so at most one run is followed at
        // a time.
        if (message.isEmpty() || runId != null) return
        Haptic.light()
        draft = ""
        error = null
        turns.add(Turn(true, message))
        // Captured before started is set, so the first message sends continue=false and every
        // later message sends true.
        val continuing = started
        started = true
        scope.launch {
            try {
                // The request carries both lists, the agent's only grounding
                // for follow-ups like "add two more".
                val res = Api.postJson(
                    "/api/calling/list-assistant", mapOf(
                        "message" to message,
                        "agent" to AgentInfo.of(profile?.preferredAgent).id,
                        // False for the first message of a conversation.
                        "continue" to continuing,
                        "onList" to CallBlitz.contactIds,
                        "proposed" to proposal?.ids.orEmpty(),
                        "timezone" to TimeZone.getDefault().id,
                    )
                )
                // A response without a runId is turned into an Api.Failure so it reaches the same
                // error message as a failed request. Only Api.Failure is caught here.
                runId = str(res, "runId") ?: throw Api.Failure(0, "Could not queue that.")
            } catch (e: Api.Failure) {
                // A blank failure message falls back to the generic text.
                error = e.message?.takeIf { it.isNotBlank() } ?: "Could not reach your agent."
            }
        }
    }

    // Follow one run to completion, polling every two seconds.
    LaunchedEffect(runId) {
        // row and events are declared outside the loop so that the code after the break can read
        // the final row and its events.
        val id = runId ?: return@LaunchedEffect
        var row: JsonObject? = null
        var events: List<JsonObject> = emptyList()
        while (true) {
            // A failed fetch becomes null, and the loop then waits two seconds and tries again.
            // The loop has no retry limit: it ends only on a final status, or when the effect is
            // cancelled because runId changes or the sheet leaves composition.
            row = runCatching {
                Db.from("claude_runs").select("*").eq("id", id).single().execute().json as? JsonObject
            }.getOrNull()
            val current = row
            if (current != null) {
                streaming = str(current, "partial_text")?.trim().orEmpty()
                val status = str(current, "status") ?: ""
                // These three statuses mean the run is not finished, so the effect waits two
                // seconds and polls again.
                if (status in setOf("pending", "claimed", "running")) {
                    delay(2_000)
                    continue
                }
                // Any status outside the three above, other than succeeded, ends the run. The
                // row's own error text is shown first, and the canned messages are used only when
                // it is missing.
                if (status != "succeeded") {
                    runId = null
                    streaming = ""
                    error = str(current, "error") ?: when (status) {
                        "expired" -> "Your computer didn't pick this up in time. " +
                                "Is the Everything helper running?"
                        else -> "That didn't work. Try asking again."
                    }
                    return@LaunchedEffect
                }
                // Every assistant message, not just the last.
                events = runCatching {
                    objects(
                        Db.from("claude_run_events").select("*").eq("run_id", id)
                            .order("seq", true).execute().json
                    )
                }.getOrDefault(emptyList())
                break
            }
            delay(2_000)
        }

        // Collects the text of every non-blank block of type text in payload.message.content,
        // taken from every assistant event in seq order.
        val narration = events
            .filter { str(it, "type") == "assistant" }
            .flatMap { event ->
                val message = obj(obj(event, "payload"), "message")
                objects(message?.get("content"))
                    .filter { str(it, "type") == "text" }
                    .mapNotNull { str(it, "text")?.takeIf(String::isNotBlank) }
            }
        val finalText = row?.let { str(it, "partial_text") }
        // Blocks are joined with blank lines. If there are no text blocks, the row's partial_text
        // is used, and a missing partial_text gives an empty string.
        val finalResponse = narration.joinToString("\n\n").ifEmpty { finalText.orEmpty() }

        // The parse result is split into the prose reply and a proposal, which may be null.
        val (reply, parsed) = CallListReply.parse(finalResponse)
        if (parsed != null) {
            // Already-on-your-list people never show up as new additions.
            val onList = CallBlitz.contactIds.toSet()
            // For example, with contactIds [a] and parsed ids [a, b], the proposal becomes [b]. If
            // every id is already on the list the ids are empty, and the proposal item is not
            // shown.
            proposal = parsed.copy(ids = parsed.ids.filterNot { it in onList })
            unticked.clear()
        }
        // The fallback counts the parsed ids before the on-list filter. So 5 parsed ids with 2
        // already on the list read "Found 5." while the card holds 3.
        val prose = reply.ifEmpty { parsed?.let { "Found ${it.ids.size}." }.orEmpty() }
        if (prose.isNotEmpty()) turns.add(Turn(false, prose))
        else error = "Your agent finished without an answer. Try asking again."
        // Clearing runId removes the working item and allows sending again.
        runId = null; streaming = ""
    }

    // Pin to the newest thing when a turn or a proposal arrives.
    LaunchedEffect(turns.size, proposal) {
        // No scrolling while the intro is the only content.
        if (turns.isEmpty()) return@LaunchedEffect
        list.animateScrollToItem((list.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
    }

    StandardSheet(onDismiss, true) {
        SheetHeader("Build with ${agent.wordmark}", onDismiss)

        LazyColumn(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 240.dp, max = 520.dp),
            state = list,
            contentPadding = PaddingValues(Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The intro is shown only before the first turn and when no run is active.
            if (turns.isEmpty() && runId == null) {
                item("intro") {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Text(
                            "Describe the list you want and your ${agent.wordmark} " +
                                "builds it from what has actually happened. Every name " +
                                "on the list came out of a query, not a prediction, so " +
                                "you can tick any of them off and ignore the rest.",
                            style = Type.sans(14.5.sp, color = Palette.secondary)
                        )
                        Text(
                            "It won't guess who's reachable. Ask who to call today " +
                                "and it looks at certainty values. Ask for who's not " +
                                "on your list to find the gaps. Only people from your " +
                                "lists can be added.",
                            style = Type.sans(13.5.sp, color = Palette.secondary)
                        )
                        // Suggested first questions.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            openers.forEach { prompt ->
                                Text(
                                    prompt,
                                    style = Type.sans(13.sp, color = Palette.ink),
                                    modifier = Modifier
                                        .clip(capsule)
                                        .background(Palette.cardSurface, capsule)
                                        .keyPress(enabled = started.not() && profile != null) {
                                            // The prompt is placed in the draft and sent at once.
                                            // send then trims it and clears the draft.
                                            draft = prompt
                                            send(draft)
                                        }
                                        .padding(horizontal = 11.dp, vertical = 5.dp)
                                )
                            }
                        }
                    }
                }
            }

            // Items are keyed by index, and CallListTurnItem reads each turn from the shared list.
            items(turns.size) { index -> CallListTurnItem(index, turns) }

            if (runId != null) {
                item("working") { StreamingItem(streaming)(this) }
            }

            error?.let { message ->
                item("error") { ErrorTextItem(message)(this) }
            }

            // The proposal item is shown only when the filtered proposal still has ids.
            proposal?.takeIf { it.ids.isNotEmpty() }?.let { current ->
                item("proposal") { ProposalItem(current, people, unticked, hydratingState, turns, proposalState)(this) }
            }
        }

        // Controls only how the button looks and whether it responds. send repeats both checks, so
        // pressing enter is held to the same rules.
        val ready = runId == null && draft.isNotBlank()

        Row(
            Modifier.padding(horizontal = Metrics.gutter)
                .padding(bottom = 8.dp)
                .imePadding()
                .fillMaxWidth()
                .clip(ContinuousShape(20.dp))
                .background(Palette.card)
                .border(1.dp, Palette.hairline, ContinuousShape(20.dp))
                .padding(start = 14.dp, end = 5.dp, top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            PlainField(
                value = draft,
                onValueChange = { draft = it },
                placeholder = if (proposal == null) "Who do you want to call?"
                else "Refine it: only the ones in New York",
                modifier = Modifier.weight(1f).padding(vertical = 7.dp),
                textStyle = Type.sans(15.sp),
                maxLines = 4,
                onEnter = { send(draft) }
            )

            Box(
                Modifier.size(32.dp).clip(CircleShape)
                    .background(if (ready) Palette.ink else Palette.field)
                    .keyPress(enabled = ready) { send(draft) },
                contentAlignment = Alignment.Center
            ) {
                SendArrowIcon(15.dp, if (ready) Palette.onInk else Palette.secondary)
            }
        }
    }
}

/**
 * Shows one proposal as a card: optional criteria chips, a row per resolved contact with a tick
 * circle, and a footer that counts the ticked contacts and adds them. Tapping a row changes the
 * caller's unchecked list in place. onAdd receives the ids that are ticked and resolved, in
 * proposal order.
 */
@Composable
internal fun ProposalCard(
    p: CallListProposal,
    people: Map<String, BlitzPerson>,
    unchecked: MutableList<String>,
    hydrating: Boolean,
    onAdd: (List<String>) -> Unit
) {
    // Only candidates that resolved to a loaded contact are shown and counted.
    val shown = p.ids.filter { it in people }
    // These ids drive both the footer count and the list passed to onAdd, so unresolved ids can
    // never be added.
    val added = shown.filterNot { it in unchecked }

    Column(
        Modifier.fillMaxWidth()
            .clip(ContinuousShape(18.dp))
            .background(Palette.card)
            .border(1.dp, Palette.hairline, ContinuousShape(18.dp))
    ) {
        if (p.criteria.isNotEmpty()) {
            // The criteria the agent read out of your request, as chips.
            Row(
                Modifier.horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                p.criteria.forEach { criterion ->
                    Text(criterion, style = Type.sans(12.5.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.8f)),
                        modifier = Modifier
                            .height(26.dp)
                            .clip(capsule)
                            .background(Palette.chipFill)
                            .border(1.dp, Palette.chipBorder, capsule)
                            .padding(horizontal = 10.dp, vertical = 5.dp))
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.hairline))
        }

        // Skeleton rows appear only while loading and before any contact has resolved, capped at
        // four. For example, 10 ids show 4 placeholders. If loading has finished and nothing
        // resolved, no rows are drawn.
        if (hydrating && shown.isEmpty()) {
            // Placeholder rows until the names load.
            SkeletonPulse {
                Column {
                    repeat(p.ids.size.coerceAtMost(4)) { rowIndex ->
                        SkelRow(lead = SkelLead.Avatar(32.dp), lines = 2, index = rowIndex)
                    }
                }
            }
        } else {
            shown.forEach { id ->
                val person = people.getValue(id)
                val included = id !in unchecked

                Row(
                    Modifier.fillMaxWidth()
                        .keyPress {
                            Haptic.selection()
                            // Tapping adds the id to unchecked if it is included and removes it
                            // otherwise, so each tap flips the row.
                            if (included) unchecked.add(id) else unchecked.remove(id)
                        }
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(person.name, person.imageUrl, 32.dp)

                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(person.name, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                                maxLines = 1)
                            person.companyName?.let { company ->
                                Text(company, style = Type.sans(12.5.sp, color = Palette.secondary), maxLines = 1)
                            }
                        }
                        // The agent's reason for each candidate is looked up by id. Rows without a
                        // reason show only the name line.
                        p.reasons[id]?.let { reason ->
                            Text(reason, style = Type.sans(12.5.sp, color = Palette.secondary), maxLines = 2)
                        }
                    }

                    PickCircle(included)
                }
            }
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.hairline))

        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For example, 5 shown contacts with 2 ticked off read "3 of 5 selected".
            Text(
                "${added.size} of ${shown.size} selected",
                style = Type.sans(13.sp, color = Palette.secondary)
            )

            Spacer(Modifier.weight(1f))

            // With nothing selected, the add button is drawn at 40% opacity and its press handler
            // is disabled.
            val canAdd = added.isNotEmpty()

            Box(
                Modifier.height(40.dp)
                    .clip(capsule)
                    .background(Palette.ink.copy(alpha = if (canAdd) 1f else 0.4f))
                    .keyPress(canAdd, true) { onAdd(added) }
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "Add ${added.size} to list",
                    style = Type.sans(15.sp, FontWeight.SemiBold, Palette.onInk)
                )
            }
        }
    }
}
