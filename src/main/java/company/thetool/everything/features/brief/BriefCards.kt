/*
 * Draws the brief's rows and cards from a shared BriefStore. Each editable text goes through
 * BriefLine, which tags the line with a "section:id" or "section:id:body" key and an EditTarget
 * naming what to change. Gestures write back through store calls such as setTodo, toggle, decide,
 * promote and edit, and store.readOnly turns most of those gestures off. The file also holds
 * layout modifiers that widen or lift an element, and the set-up, first-goal and empty-brief
 * items.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.features.agent.LineSkeleton
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.rememberFlag
import company.thetool.everything.ui.kit.tap
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray

// The brief's section bodies: to-do rows, the moving and push cards, the week, the actions that
// need a nod, the waiting threads and the day's events. Each line opens a long-press menu to edit
// it, tell the agent about it, or remove it.

/** A line of the brief with its long-press menu; a line the agent is rethinking shows a skeleton. */
@Composable
private fun BriefLine(
    store: BriefStore,
    text: String,
    noteKey: String,
    title: String,
    style: androidx.compose.ui.text.TextStyle,
    edit: BriefStore.EditTarget,
    onNote: (NoteRequest) -> Unit,
    onEdit: (EditRequest) -> Unit,
    extra: List<RowMenuItem> = emptyList(),
) {
    // When the store's feedbackKey equals this line's key, a skeleton of the same text is drawn
    // instead, and the menu is never set up.
    if (store.feedbackKey == noteKey) {
        LineSkeleton(text, barHeight = 12.dp, modifier = Modifier.fillMaxWidth())
        return
    }
    // Each line has its own open flag for its menu.
    val menuOpen = rememberFlag()
    Box {
        // The tap handler is empty and pressScale is 1f, so only a long press does anything and
        // the text doesn't shrink. readOnly disables it.
        Text(
            text,
            style = style,
            modifier = Modifier.fillMaxWidth().tap(enabled = !store.readOnly, pressScale = 1f, onLongClick = { menuOpen.value = true }) {},
        )
        // The menu always runs in this order: Edit, Tell the agent, the caller's extras, then
        // Remove last.
        RowMenu(
            state = menuOpen,
            items = listOf(
                RowMenuItem("Edit", Icon.edit, run = { onEdit(EditRequest(edit, title, text)) }),
                RowMenuItem("Tell the agent about this", Icon.message, run = { onNote(NoteRequest(text, noteKey, title)) }),
            ) + extra + RowMenuItem("Remove", Icon.trash, destructive = true, run = { store.edit(edit, remove = true) }),
        )
    }
}

/**
 * These are composable getters, so each read builds the style inside composition.
 */
private val titleStyle @Composable get() = Type.sans(15.sp, FontWeight.Medium, Palette.ink)
private val bodyStyle @Composable get() = Type.sans(13.5.sp, color = BriefInk.muted2, lineHeight = 19.sp)

/** One open to-do: the checkbox cycles its state; swiping right finishes it, left dismisses it. */
@Composable
internal fun TodoRow(
    todo: BriefTodo,
    store: BriefStore,
    openSwipeId: MutableState<String?>,
    onNote: (NoteRequest) -> Unit,
    onEdit: (EditRequest) -> Unit,
) {
    SwipeRow(
        id = todo.id,
        openId = openSwipeId,
        leading = SwipeAction(Icon.check, "Done", Palette.accent) { store.setTodo(todo.id, BriefTodoState.Done) },
        trailing = SwipeAction(Icon.trash, "Dismiss", Palette.danger, destructive = true) {
            store.setTodo(todo.id, BriefTodoState.Dismissed)
        },
        enabled = !store.readOnly,
    ) {
        Row(
            Modifier.fillMaxWidth().background(Palette.paper).padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the checkbox goes through store.toggle. The swipes set Done or Dismissed
            // directly.
            Box(Modifier.padding(top = 1.dp).tap(enabled = !store.readOnly) { store.toggle(todo) }) {
                BriefCheckbox(todo.state)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Done only dims the title; the body and chips stay as they are.
                val done = todo.state == BriefTodoState.Done
                BriefLine(
                    store, todo.title, "todos:${todo.id}", "To-do",
                    titleStyle.copy(color = if (done) Palette.ink.copy(alpha = 0.45f) else Palette.ink),
                    BriefStore.EditTarget.Todo(todo.id, "title"), onNote, onEdit,
                    extra = if (todo.promotedTaskId == null) listOf(RowMenuItem("Add to my to-dos", Icon.plus, run = { store.promote(todo) })) else emptyList(),
                )
                if (todo.body.isNotBlank()) {
                    BriefLine(store, todo.body, "todos:${todo.id}:body", "To-do", bodyStyle,
                        BriefStore.EditTarget.Todo(todo.id, "body"), onNote, onEdit)
                }
                EvidenceRow(todo.evidence)
                RefChips(todo.refs, store.refs, Modifier.padding(top = 4.dp))
            }
        }
    }
}

/** The "what's moving" card: one entry per thread in motion, hairlines between. */
@Composable
internal fun MovingCard(store: BriefStore, onNote: (NoteRequest) -> Unit, onEdit: (EditRequest) -> Unit) {
    BriefCard {
        store.payload.moving.forEachIndexed { i, m ->
            if (i > 0) Hairline(Modifier.padding(vertical = 12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Entries marked "internal" get a small label above the title.
                if (m.facing == "internal") {
                    Text("INTERNAL", style = Type.sans(10.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.45f)))
                }
                BriefLine(store, m.title, "moving:${m.id}", "What's moving", titleStyle,
                    BriefStore.EditTarget.Moving(m.id, "title"), onNote, onEdit)
                if (m.body.isNotBlank()) {
                    BriefLine(store, m.body, "moving:${m.id}:body", "What's moving", bodyStyle,
                        BriefStore.EditTarget.Moving(m.id, "body"), onNote, onEdit)
                }
                EvidenceRow(m.evidence)
                RefChips(m.refs, store.refs, Modifier.padding(top = 4.dp))
            }
        }
    }
}

/** One "push forward" card: the push, why, and the prompt it suggests; tapping the prompt asks the agent. */
@Composable
internal fun PushCard(push: BriefPush, store: BriefStore, onNote: (NoteRequest) -> Unit, onEdit: (EditRequest) -> Unit) {
    val nav = LocalNav.current
    // A push marked Done stays visible, drawn at 55% opacity.
    BriefCard(Modifier.alpha(if (push.state == BriefTodoState.Done) 0.55f else 1f)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            BriefLine(store, push.title, "push:${push.id}", "Push forward", titleStyle,
                BriefStore.EditTarget.Push(push.id, "title"), onNote, onEdit)
            if (push.body.isNotBlank()) {
                BriefLine(store, push.body, "push:${push.id}:body", "Push forward", bodyStyle,
                    BriefStore.EditTarget.Push(push.id, "body"), onNote, onEdit)
            }
            EvidenceRow(push.evidence)
            RefChips(push.refs, store.refs, Modifier.padding(top = 4.dp))
            if (push.prompt.isNotBlank()) {
                Row(Modifier.padding(top = 8.dp)) {
                    // The prompt is passed through BriefHandoff.path to build the path that is
                    // opened.
                    BriefPill("Ask the agent", onClick = {
                        nav.open(BriefHandoff.path(push.prompt))
                    })
                }
            }
        }
    }
}

/** The week so far: one line per entry, each editable. */
@Composable
internal fun WeekCard(store: BriefStore, onNote: (NoteRequest) -> Unit, onEdit: (EditRequest) -> Unit) {
    BriefCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Week lines are keyed by index ("week:0", "week:1", and so on) with
            // EditTarget.Week(i), so a line's key follows its position in the list.
            store.payload.week.forEachIndexed { i, line ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.padding(top = 7.dp).size(5.dp).clip(CircleShape).background(Palette.ink.copy(alpha = 0.35f)))
                    BriefLine(store, line, "week:$i", "Week so far", bodyStyle.copy(color = Palette.ink),
                        BriefStore.EditTarget.Week(i), onNote, onEdit)
                }
            }
        }
    }
}

/** An action the agent wants approved: Approve / Dismiss while pending, its outcome after. */
@Composable
internal fun ActionRow(a: BriefAction, store: BriefStore, openSwipe: MutableState<String?>) {
    // Swipes work only while the action is unsettled and the store isn't read-only.
    val pending = !a.settled
    SwipeRow(
        id = a.id,
        openId = openSwipe,
        leading = SwipeAction(Icon.check, "Approve", Palette.accent) { store.decide(a, true) },
        trailing = SwipeAction(Icon.close, "Dismiss", Palette.danger, destructive = true) { store.decide(a, false) },
        enabled = pending && !store.readOnly,
    ) {
        Column(
            Modifier.fillMaxWidth().background(Palette.paper).padding(14.dp).alpha(if (pending) 1f else 0.55f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(a.label, style = titleStyle)
            a.targetLabel?.let { Text(it, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.5f))) }
            if (a.reason.isNotBlank()) Text(a.reason, style = bodyStyle)
            // A pending action in a read-only brief shows no buttons.
            if (pending) {
                if (!store.readOnly) {
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Spacer(Modifier.weight(1f))
                        QuietButton("Dismiss", onClick = { store.decide(a, false) })
                        StickerButton("Approve", onClick = { store.decide(a, true) })
                    }
                }
            } else {
                val failed = a.state == "failed"
                // approved or applied reads "Approved", failed shows the error or "Failed", and
                // any other settled state reads "Dismissed".
                Text(
                    when (a.state) {
                        "approved", "applied" -> "Approved"
                        "failed" -> a.error ?: "Failed"
                        else -> "Dismissed"
                    },
                    style = Type.sans(12.sp, FontWeight.Medium, if (failed) Palette.danger else Palette.secondary),
                )
            }
        }
    }
}

/** A thread waiting on the user's reply; swiping left marks it handled, a tap opens it. */
@Composable
internal fun WaitingRow(conv: WaitingConversation, openSwipe: MutableState<String?>, onDismiss: () -> Unit) {
    val nav = LocalNav.current
    SwipeRow(
        id = conv.id,
        openId = openSwipe,
        trailing = SwipeAction(Icon.check, "Handled", Palette.accent) { onDismiss() },
    ) {
        Row(
            Modifier.fillMaxWidth().background(Palette.ground).tap {
                nav.open(BriefLinks.conversationPath(conv.conversationRef, conv.channel))
            }.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar image falls back to the company logo when the contact has none.
            Avatar(name = conv.displayName, imageUrl = conv.contactImageUrl ?: conv.companyLogoUrl, size = 40.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Unread threads show the name in semibold.
                Text(
                    conv.displayName,
                    maxLines = 1,
                    style = Type.sans(15.sp, if (conv.isRead) FontWeight.Normal else FontWeight.SemiBold, Palette.ink),
                )
                conv.snippet?.let { Text(it, maxLines = 2, style = Type.sans(13.sp, color = Palette.secondary)) }
            }
            ChannelGlyph(conv.channel, 15.dp)
        }
    }
}

/** One of today's events: its time, title, who is coming and the brief's note on it. */
@Composable
internal fun EventNode(
    ev: BriefCalendarEvent,
    store: BriefStore,
    now: Instant,
    onNote: (NoteRequest) -> Unit,
    onEdit: (EditRequest) -> Unit,
) {
    val start = ev.start
    val end = ev.end
    // An event is live when start ≤ now < end. For a 10:00–11:00 event, at 11:00 it is past and no
    // longer live. past needs only an end time.
    val live = start != null && end != null && !now.isBefore(start) && now.isBefore(end)
    val past = end != null && !now.isBefore(end)
    // An all-day event, or one with no start, reads "All day". Otherwise the start shows as HH:mm
    // in the device's zone.
    val time = if (ev.allDay || start == null) "All day"
        else DateTimeFormatter.ofPattern("HH:mm").format(start.atZone(ZoneId.systemDefault()))
    Row(
        Modifier.fillMaxWidth().alpha(if (past) 0.5f else 1f).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            time,
            modifier = Modifier.width(48.dp),
            style = Type.sans(13.sp, FontWeight.Medium, if (live) Palette.accent else Palette.secondary),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(ev.summary, style = titleStyle)
            // The user's own attendee entry is left out of the faces.
            val guests = ev.attendees.filter { !it.isSelf }
            if (guests.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // At most five faces are shown: eight guests show five faces and "+3".
                    guests.take(5).forEach { a ->
                        val record = a.email?.trim()?.lowercase()?.let { store.attendeeRecords[it] }
                        Avatar(name = record?.name ?: a.displayName ?: a.email, imageUrl = record?.imageUrl, size = 18.dp)
                    }
                    if (guests.size > 5) Text("+${guests.size - 5}", style = Type.sans(12.sp, color = Palette.secondary))
                }
            }
            // A note appears only when it exists and isn't blank.
            store.note(ev.id)?.takeIf { it.note.isNotBlank() }?.let { note ->
                BriefLine(store, note.note, "meetingNotes:${ev.id}", ev.summary, bodyStyle,
                    BriefStore.EditTarget.MeetingNote(ev.id), onNote, onEdit)
            }
        }
    }
}

/** A small round face for a person chip. */
@Composable
internal fun PersonGlyph(name: String, size: Dp) {
    Avatar(name = name, size = size)
}

/** Widens the element by [amount] on both sides, so rows can bleed into the gutter. */
internal fun Modifier.bleedHorizontal(amount: Dp): Modifier = layout { measurable, constraints ->
    val extra = (amount * 2).roundToPx()
    // The child is measured wider by twice the amount. The maximum grows only when it is bounded,
    // since an unbounded width can't grow.
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = constraints.minWidth + extra,
            maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth + extra else constraints.maxWidth,
        ),
    )
    // The reported width takes the extra back out, and the child is placed half of it to the left,
    // so it spills past both sides. With amount 16dp at density 2, extra is 64px: a 300px slot
    // measures the child at 364px, reports 300px and places it at x = −32. maxOf keeps the width
    // from going negative.
    layout(maxOf(0, placeable.width - extra), placeable.height) { placeable.place(-extra / 2, 0) }
}

/** Pulls the element up under the hero painting, taking the overlap out of the layout. */
internal fun Modifier.liftUnderPainting(lift: Dp = 36.dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // With the default 36dp at density 3, up is 108px: a 400px-tall child reports 292px and is
    // drawn 108px higher, so whatever follows moves up by the same amount.
    val up = lift.roundToPx()
    layout(placeable.width, maxOf(0, placeable.height - up)) { placeable.place(0, -up) }
}

/** Setup nudge: shown once the brief has loaded with no sources to read from. */
@Composable
internal fun BriefSetupItem() {
    val store = BriefStore.shared
    // Hidden until the brief has loaded, in a read-only brief, and whenever any source exists.
    if (!store.loaded || store.readOnly || store.payload.sources.isNotEmpty()) return
    val nav = LocalNav.current
    BriefSection(label = "Set up") {
        BriefCard {
            Text("Connect your mail and calendar so the brief has something to read.", style = bodyStyle)
            Row(Modifier.padding(top = 10.dp)) {
                BriefPill("Connect", onClick = { nav.open("/settings?tab=integrations") })
            }
        }
    }
}

/** First-goal nudge: shown while the workspace has no goals. */
@Composable
internal fun BriefFirstGoalItem() {
    var none by remember { mutableStateOf(false) }
    // Runs once. A failed fetch returns early and leaves none false, so the nudge stays hidden.
    // The response may be a bare array or an object holding a "goals" list.
    LaunchedEffect(Unit) {
        val goals = runCatching { Api.getJson("/api/goals") }.getOrNull() ?: return@LaunchedEffect
        val list = goals as? JsonArray ?: goals.list("goals")
        none = list.isEmpty()
    }
    // Also hidden until the fetch finishes and finds no goals.
    if (!none) return
    val nav = LocalNav.current
    BriefSection(label = "Your first goal") {
        BriefCard {
            Text("Set a goal and the brief will tell you each morning how it is going.", style = bodyStyle)
            Row(Modifier.padding(top = 10.dp)) {
                BriefPill("Set a goal", onClick = { nav.open("/goals") })
            }
        }
    }
}

/** Shown when the brief loaded with nothing in it. */
@Composable
internal fun BriefNothingItem() {
    Text(
        "Nothing needs you right now.",
        modifier = Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter).padding(top = 32.dp),
        style = Type.sans(15.sp, color = Palette.secondary).copy(fontStyle = FontStyle.Italic),
    )
}

/** A bordered card whose rows the caller separates with hairlines. */
@Composable
internal fun DividedCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(Metrics.webCardRadius))
            .border(1.dp, Palette.cardBorder, ContinuousShape(Metrics.webCardRadius)),
        content = content,
    )
}

/** A short line led by a coloured dot. */
@Composable
internal fun DotLine(text: String, color: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(top = 6.dp).size(6.dp).clip(CircleShape).background(color))
        Text(text, style = Type.sans(13.sp, color = BriefInk.muted2, lineHeight = 18.sp))
    }
}

/** A small capsule label in one of the brief's tones. */
@Composable
internal fun Tag(text: String, tone: Tone) {
    // Each tone picks one colour, which is used both for the text and, at 12% alpha, for the
    // capsule behind it.
    val color = when (tone) {
        Tone.Good -> Color(0xFF16A34A)
        Tone.Warn -> Color(0xFFD97706)
        Tone.Bad -> Palette.danger
        Tone.Quiet -> Palette.secondary
    }
    Text(
        text,
        modifier = Modifier.clip(CircleShape).background(color.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp),
        style = Type.sans(11.sp, FontWeight.Medium, color),
    )
}

/** One goal of a team brief: its name, owner and how far along it is. */
@Composable
internal fun GoalRow(goal: kotlinx.serialization.json.JsonElement) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title falls back to the name, then to an empty string.
            Text(goal.s("title") ?: goal.s("name").orEmpty(), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            goal.s("status")?.let { Text(it, style = Type.sans(12.sp, color = Palette.secondary)) }
        }
        goal.d("progress")?.let { p ->
            val pct = if (p <= 1.0) (p * 100).toInt() else p.toInt()
            Text("$pct%", style = Type.sans(13.sp, FontWeight.SemiBold, Palette.ink))
        }
    }
}
