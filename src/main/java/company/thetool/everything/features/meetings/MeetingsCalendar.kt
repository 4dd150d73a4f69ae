/*
 * Draws the meetings calendar from shared MeetingsStore state and edits events through it. The
 * store's mode and anchor give the visible days. Their events load once per day range and team
 * selection into store.eventCache and then go to the month grid, a loading skeleton or the hour
 * grid. calParkToken tells the hour grid when to scroll back to its parking hour. calAnchor,
 * calMode, openEvent, compose and editingKey are written by taps and read by the views and sheets.
 * In the hour grid, an event in edit mode can be dragged to move it or its ends, snapped to
 * quarter hours. The event sheet changes its RSVP answer at once and reverts it on failure. The
 * options sheet changes hidden sources, team overlays and time zones.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.border
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.LocalDark
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import java.net.URI
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The Calendar tab (day, week and month views), the event sheet, and the calendar options sheet.

/** The days the calendar shows for the store's mode and anchor. */
private fun visibleDays(store: MeetingsStore): List<LocalDate> = when (store.calMode) {
    // Day mode shows only the anchor day.
    MeetingsStore.Mode.Day -> listOf(store.calAnchor)
    // Week mode shows seven days from the week start MtgDate gives for the anchor.
    MeetingsStore.Mode.Week -> MtgDate.startOfWeek(store.calAnchor).let { s -> (0L..6L).map { s.plusDays(it) } }
    // Month mode shows every day of the anchor's month, e.g. 30 entries for a 30-day month.
    MeetingsStore.Mode.Month -> MtgDate.startOfMonth(store.calAnchor).let { s ->
        (0 until s.lengthOfMonth()).map { s.plusDays(it.toLong()) }
    }
}

/**
 * Loads the visible range's events and picks the view that shows them.
 */
@Composable
fun MeetingsCalendarTab(store: MeetingsStore, bottom: Dp) {
    val days = visibleDays(store)
    var error by remember { mutableStateOf<String?>(null) }
    // The key is first day, last day and the selected team ids joined by commas. A new range or a
    // changed selection, including a reordered one, loads separately.
    val cacheKey = "${days.first()}|${days.last()}|${store.selectedTeam.joinToString(",")}"
    // The range's own events (cached, or none while they load), never the last range's, which the views would park on.
    var events by remember(cacheKey) { mutableStateOf(store.eventCache[cacheKey]) }
    // Reruns on a new key or on store.revision, but an entry already in eventCache returns before
    // any request, whatever the revision.
    LaunchedEffect(cacheKey, store.revision) {
        store.eventCache[cacheKey]?.let { events = it; return@LaunchedEffect }
        try {
            // The request spans from the start of the first day to the start of the day after the
            // last, so the last day is covered in full.
            val loaded = MeetingsService.events(
                MtgDate.startOfDay(days.first()), MtgDate.startOfDay(days.last().plusDays(1)),
                250, store.userId, store.selectedTeam, store.mayBeStale,
            )
            // The cache is filled before the state, so later runs for this key skip the request.
            store.eventCache[cacheKey] = loaded
            events = loaded; error = null
            store.connected = true
            // A successful load also marks the store connected and passes the events to
            // resolveEvents.
            store.resolveEvents(loaded)
        } catch (e: Exception) {
            // Cancellation is rethrown, so leaving a range never shows as a load error.
            if (e is CancellationException) throw e
            // The error is set only while nothing is shown for this key; with events on screen a
            // failed load stays silent.
            if (events == null) error = (e as? Api.Failure)?.message ?: "Failed to load events"
        }
    }
    // Recordings load once each time the tab enters composition.
    LaunchedEffect(Unit) { store.loadRecordings() }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MtgSegmented(
                listOf(MeetingsStore.Mode.Day to "Day", MeetingsStore.Mode.Week to "Week", MeetingsStore.Mode.Month to "Month"),
                store.calMode, { store.calMode = it; store.calParkToken += 1 }, Modifier.weight(1f),
            )
            StepButton(Icon.chevronLeft, "Previous") { store.calStep(-1) }
            StepButton(Icon.chevronRight, "Next") { store.calStep(1) }
        }
        if (store.calMonthOpen) MonthPicker(store)
        // store.visible filters the loaded list; while loading it receives an empty list.
        val list = store.visible(events.orEmpty())
        // Order matters: an error with no events wins; month mode draws even while loading, with
        // no events; the skeleton only shows for day and week.
        when {
            error != null && events == null -> MtgErrorCard(error ?: "", Modifier.padding(top = 12.dp))
            store.calMode == MeetingsStore.Mode.Month -> MonthGrid(store, days, list)
            events == null -> GridSkeleton()
            else -> TimeGrid(store, days, list, bottom)
        }
    }
}

/** The time grid while its range's events load: pulsing blocks right of the hour column. */
@Composable
private fun GridSkeleton() {
    // Placeholder blocks sit after a one-zone gutter, like the real grid.
    SkeletonPulse(Modifier.fillMaxWidth(), "Loading events") {
        androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxWidth()) {
            GridSkeletonBlocks(gutterWidth(1), listOf(Triple(0f, 0.7f, 48), Triple(0.2f, 0.5f, 72), Triple(0f, 0.85f, 40)))
        }
    }
}

@Composable
private fun StepButton(icon: Icon, label: String, onClick: () -> Unit) {
    // A light haptic fires before the action; the label gives the icon-only button its accessible
    // name.
    Box(
        Modifier.size(36.dp).clip(capsule).background(Palette.oat).tap(onClick = { Haptic.light(); onClick() }).semanticsLabel(label),
        contentAlignment = Alignment.Center,
    ) { IconView(icon, 14.dp, tint = Palette.ink) }
}

/** The month picker: the picker month's days; a tap anchors the calendar there. */
@Composable
private fun MonthPicker(store: MeetingsStore) {
    // first is passed to DayCells, which lays it out as the first day of a month.
    val first = store.calPickerMonth
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(MtgDate.format(first, "MMMM yyyy"), style = Type.sans(13.sp, FontWeight.SemiBold, Palette.ink))
        DayCells(first) { d ->
            Box(
                Modifier.fillMaxWidth().aspectRatio(1.4f).clip(capsule)
                    .background(if (d == store.calAnchor) Palette.ink else Palette.oat.copy(alpha = 0f))
                    .tap { store.calAnchor = d; store.calMonthOpen = false; store.calParkToken += 1 },
                contentAlignment = Alignment.Center,
            ) {
                Text("${d.dayOfMonth}", style = Type.sans(13.sp, color = if (d == store.calAnchor) Palette.onInk else Palette.ink))
            }
        }
    }
}

/** A Monday-first grid of the month of [first], one cell per day. */
@Composable
private fun DayCells(first: LocalDate, cell: @Composable (LocalDate) -> Unit) {
    // Blank cells before the first day: Monday gives 0 and Sunday 6, so a month starting on a
    // Wednesday gets 3 − 1 = 2.
    val lead = first.dayOfWeek.value - DayOfWeek.MONDAY.value
    // The leading nulls come first, then each day of the month in order.
    val cells = List(lead) { null } + (0 until first.lengthOfMonth()).map { first.plusDays(it.toLong()) }
    // Rows of seven: 2 blanks plus 31 days give 33 cells, so five rows, the last holding five.
    cells.chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) {
            for (i in 0 until 7) {
                // Each row always has seven equal boxes, so a short last row keeps its columns
                // aligned and leaves the rest empty.
                Box(Modifier.weight(1f).padding(1.dp)) { week.getOrNull(i)?.let { cell(it) } }
            }
        }
    }
}

/** Month view: each day with its first events; a tap opens that day. */
@Composable
private fun MonthGrid(store: MeetingsStore, days: List<LocalDate>, events: List<MtgEvent>) {
    // Events are grouped by their start day only, so an event spanning days appears on its first
    // day, and one without a start appears on none.
    val byDay = events.groupBy { it.startInstant?.let(MtgDate::day) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Only month mode reaches this grid, so days.first() is the month's first day.
        DayCells(days.first()) { d ->
            Column(
                Modifier.fillMaxWidth().height(72.dp).clip(ContinuousShape(8.dp)).background(Palette.card)
                    .tap { store.calAnchor = d; store.calMode = MeetingsStore.Mode.Day; store.calParkToken += 1 }
                    .padding(3.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text("${d.dayOfMonth}", style = Type.sans(11.sp, FontWeight.SemiBold, Palette.ink))
                // Two titles per cell, then a count of the rest, so 5 events give two titles and
                // "+3".
                byDay[d].orEmpty().take(2).forEach { Text(it.title, maxLines = 1, style = Type.sans(9.sp, color = Palette.secondary)) }
                val more = byDay[d].orEmpty().size - 2
                if (more > 0) Text("+$more", style = Type.sans(9.sp, color = Palette.tertiary))
            }
        }
    }
}

/** Day and week views: all-day chips, then an hour grid with the timed events laid out in columns.
 *  A tap on an empty hour starts a one-hour meeting there. */
@Composable
private fun TimeGrid(store: MeetingsStore, days: List<LocalDate>, events: List<MtgEvent>, bottom: Dp) {
    // Events are split into per-day buckets; the timed ones drive parking and layout below.
    val buckets = DayBuckets(events)
    val hour = store.hourHeight
    val scroll = rememberScrollState()
    val density = LocalDensity.current.density
    // Parking runs only when calParkToken changes, not on each recomposition or event reload.
    LaunchedEffect(store.calParkToken) {
        // Park on 8 AM, or on the first timed event of the range when it starts earlier.
        val first = days.flatMap { buckets.timed[it].orEmpty() }.mapNotNull { it.startInstant }.minOrNull()
        // Parks at the earlier of 8 AM and the range's first timed start. Offset = h × hour dp ×
        // density: a 6:30 event at 60 dp per hour and density 2 gives 6.5 × 60 × 2 = 780 px;
        // nothing before 8 gives 960 px.
        val h = minOf(8.0, first?.let { MtgDate.hourOf(it) } ?: 8.0)
        scroll.scrollTo((h * hour * density).toInt())
    }
    Column(Modifier.fillMaxSize()) {
        // The header rows start after the gutter so each day column lines up with its grid column
        // below.
        androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxWidth().padding(start = gutterWidth(1))) {
            // Each day gets an equal share of the width, e.g. a seventh in week mode.
            val colW = maxWidth / days.size
            Column {
                Row { DayHeaders(days, store.calMode, colW, LocalDate.now(MtgDate.zone))() }
                // Tapping an event in these columns opens it through openEvent.
                Row { DayEventColumns(days, colW, buckets, store) { store.openEvent = it }() }
            }
        }
        // The bottom padding keeps the last hours clear of the space the caller reserves, plus 24
        // dp.
        Row(Modifier.fillMaxSize().verticalScroll(scroll).padding(bottom = bottom + 24.dp)) {
            Column(Modifier.width(gutterWidth(1))) {
                for (h in 0 until 24) {
                    // Hour labels are built for the first visible day in MtgDate's zone, each one
                    // hour tall to match the cells.
                    Text(MtgZones.hourLabel(h, days.first(), MtgDate.zone.id), Modifier.height(hour.dp),
                        style = Type.sans(10.sp, color = Palette.tertiary))
                }
            }
            for (d in days) {
                // Each day column is 24 × hour dp tall, the scale layoutDay uses for top and
                // height.
                Box(Modifier.weight(1f).height((hour * 24).dp)) {
                    Column {
                        for (h in 0 until 24) {
                            // Each hour cell draws the hairline tint and then the panel from 1 dp
                            // down, leaving a 1 dp line at the top of every hour.
                            Box(
                                Modifier.fillMaxWidth().height(hour.dp).background(Palette.hairline.copy(alpha = 0.25f))
                                    .padding(top = 1.dp).background(Palette.panel)
                                    .tap(pressScale = 1f) {
                                        // The tapped cell's hour start on that day in MtgDate's
                                        // zone, e.g. 14:00 for the fifteenth cell.
                                        val at = d.atTime(h, 0).atZone(MtgDate.zone).toInstant()
                                        // SlotTap turns the instant into a start and end, which
                                        // open the compose sheet in its short form.
                                        SlotTap(store) { s, e ->
                                            Haptic.light()
                                            store.compose = MeetingsStore.Compose(s, e, full = false)
                                        }(at)
                                    },
                            )
                        }
                    }
                    // Each day's timed events are laid out at hour dp per hour, giving each one a
                    // top, a height, a column and the column count.
                    val placed = layoutDay(buckets.timed[d].orEmpty(), hour.toDouble())
                    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxSize()) {
                        for (p in placed) {
                            // Overlapping events share the width: column 1 of 3 sits one third in
                            // and is one third wide.
                            val w = maxWidth / p.columns
                            Box(
                                Modifier.offset(x = w * p.column, y = p.top.dp).width(w).height(p.height.dp).padding(1.dp)
                            ) { MovableBlock(store, p.event, hour) }
                        }
                    }
                }
            }
        }
    }
}

/** A timed event on the grid: a tap opens it, a long press its menu. While it is being moved or resized (the menu's
 *  "Move or resize" makes it [MeetingsStore.editingKey]) a drag of its body moves it and a drag of its top or bottom
 *  edge moves that end. */
@Composable
private fun MovableBlock(store: MeetingsStore, ev: MtgEvent, hour: Float) {
    val uri = LocalUriHandler.current
    val menu = remember { mutableStateOf(false) }
    // Only the event whose key equals store.editingKey is in move or resize mode, so at most one
    // block is at a time.
    val editing = store.editingKey == ev.key
    Box(
        Modifier.fillMaxSize().then(
            if (editing) Modifier.border(2.dp, Palette.ink, ContinuousShape(6.dp)).eventDrag(store, ev, DragEdge.Move, hour)
            else Modifier
        )
    ) {
        // A tap opens the event; a long press on the chip opens its menu.
        GlassMenu(open = menu, onTap = { store.openEvent = ev }, content = {
            MtgEventChip(store, ev, tall = true, onLongClick = { menu.value = true }, onClick = { store.openEvent = ev })
        }) { eventMenu(store, ev, MovableBlockOpenUri(uri)) }
        if (editing) {
            // These strips cover the top and bottom 10 dp of the block and take Start and End
            // drags.
            Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().height(10.dp).eventDrag(store, ev, DragEdge.Start, hour))
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(10.dp).eventDrag(store, ev, DragEdge.End, hour))
        }
    }
}

/** A drag of [edge] of [ev]; on release the event moves by the hours dragged ([hour] dp an hour). */
private fun Modifier.eventDrag(store: MeetingsStore, ev: MtgEvent, edge: DragEdge, hour: Float): Modifier =
    pointerInput(ev.key, edge) {
        // dy adds up the vertical drag in pixels and resets when a drag starts.
        var dy = 0f
        detectDragGestures(
            onDragStart = { dy = 0f },
            onDragEnd = { moveEvent(store, ev, edge, dy / hour.dp.toPx()) },
        ) { change, amount -> change.consume(); dy += amount.y }
    }

/** Moves [edge] of [ev] by [hours], to the quarter hour, and reschedules it (with an undo). */
private fun moveEvent(store: MeetingsStore, ev: MtgEvent, edge: DragEdge, hours: Float) {
    // Both ends are needed; an event missing either is never moved.
    val os = ev.startInstant ?: return
    val oe = ev.endInstant ?: return
    // Snaps to quarter hours by rounding hours × 4: 0.6 h gives 2.4, rounded to 2, so 30 minutes;
    // −0.1 h rounds to 0, and a zero shift does nothing.
    val shift = Duration.ofMinutes((hours * 4).roundToInt() * 15L)
    if (shift.isZero) return
    // Move shifts both ends; Start shifts only the start and End only the end.
    val start = if (edge == DragEdge.End) os else os.plus(shift)
    val end = if (edge == DragEdge.Start) oe else oe.plus(shift)
    // A result with zero or negative length is dropped, e.g. dragging a 30-minute event's end up
    // 45 minutes.
    if (end <= start) return
    // Edit mode ends and the new times are stored in store.moves before the request is launched.
    store.editingKey = null
    store.moves[ev.key] = start to end
    // The request runs in the store's scope and receives the old start and end along with the new
    // ones.
    store.scope.launch { rescheduleContinuation(ev, start, end, os, store, ev.key, oe) }
}

/** An event block in its colors: title and, when [tall], its time. */
@Composable
fun MtgEventChip(store: MeetingsStore, ev: MtgEvent, tall: Boolean = false, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    // Without onLongClick the chip wraps itself in a GlassMenu and calls itself with a long-press
    // handler, so the second call takes the drawing path below.
    if (onLongClick == null) {
        // A chip on its own (an all-day event's): a long press opens the event's menu.
        val uri = LocalUriHandler.current
        val menu = remember { mutableStateOf(false) }
        GlassMenu(open = menu, onTap = onClick, content = {
            MtgEventChip(store, ev, tall, onLongClick = { menu.value = true }, onClick = onClick)
        }) { eventMenu(store, ev, MtgEventChipOpenUri(uri)) }
        return
    }
    // Fill and text colors come from the store for this event.
    val c = store.colorsOf(ev)
    Column(
        Modifier.fillMaxWidth().then(if (tall) Modifier.fillMaxSize() else Modifier)
            .clip(ContinuousShape(6.dp)).background(c.fill).tap(pressScale = 1f, onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 2.dp),
    ) {
        Text(ev.title, maxLines = if (tall) 2 else 1, style = Type.sans(11.sp, FontWeight.Medium, c.ink))
        // The time line shows only on tall chips of timed events.
        if (tall && !ev.isAllDay) Text(timeRange(ev), maxLines = 1, style = Type.sans(10.sp, color = c.inkMuted))
    }
}

/** One attendee: avatar, name, email or title, and the RSVP answer. */
@Composable
fun MtgAttendeeCard(store: MeetingsStore, attendee: MtgAttendee, compact: Boolean) {
    // Record details come from store.records by attendee key and may be missing.
    val rec = store.records[attendee.key]
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Avatar(store.nameOf(attendee), rec?.imageUrl, if (compact) 22.dp else 30.dp)
        Column(Modifier.weight(1f)) {
            Text(store.nameOf(attendee), maxLines = 1, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
            // The subtitle is job title and company; with neither it falls back to the email, then
            // to empty text.
            val sub = listOfNotNull(rec?.jobTitle, rec?.companyName).joinToString(" · ").ifEmpty { attendee.email.orEmpty() }
            // Compact cards skip the subtitle when it matches the display name.
            if (!compact || sub != store.nameOf(attendee)) Text(sub, maxLines = 1, style = Type.sans(11.sp, color = Palette.secondary))
        }
        val r = MtgResponse.of(attendee.responseStatus)
        // The raw answer is shown, with needsAction written as "awaiting".
        Text(r.raw.replace("needsAction", "awaiting"), style = Type.sans(11.sp, color = Palette.tertiary))
    }
}

/** The host of a link, without "www.". */
fun MtgAttachmentsSectionHost(url: String?): String? =
    url?.let { runCatching { URI(it).host }.getOrNull() }?.removePrefix("www.")?.takeIf { it.isNotEmpty() }

/** Loads an event's attachments into [items]. */
suspend fun MtgAttachmentsSectionLoad(icalUid: String, items: MutableState<List<MtgAttachment>>) {
    // Replaces the whole list; any exception from the service reaches the caller.
    items.value = MeetingsService.attachments(icalUid)
}

/** The open event: time, place, join, RSVP, guests, notes, attachments, its recording, and edit/delete. */
@Composable
fun MtgEventSheet(store: MeetingsStore, ev: MtgEvent) {
    // State keyed on ev.key resets when a different event is opened in the same sheet.
    val scope = rememberCoroutineScope()
    val nav = LocalNav.current
    val uri = LocalUriHandler.current
    val attachments = remember(ev.key) { mutableStateOf<List<MtgAttachment>>(emptyList()) }
    var linkText by remember(ev.key) { mutableStateOf("") }
    // The shown answer starts from the event and changes before the RSVP request finishes.
    var response by remember(ev.key) { mutableStateOf(ev.selfResponse) }
    var adding by remember(ev.key) { mutableStateOf<MtgAttendee?>(null) }
    var prep by remember(ev.key) { mutableStateOf<Prep?>(null) }
    // The clock the countdown to the call reads, a second a tick.
    val now by produceState(Instant.now(), ev.key) { while (true) { delay(1000); value = Instant.now() } }
    // Attachments load only for events with an iCalUID; cancellation is rethrown, other failures
    // show a toast.
    LaunchedEffect(ev.key) {
        ev.iCalUID?.let {
            runCatching { MtgAttachmentsSectionLoad(it, attachments) }
                .onFailure { e -> if (e is CancellationException) throw e; MtgToast.error("Couldn't load attachments") }
        }
    }
    // The first attendee, in list order, whose key has a record in store.records.
    val lead = ev.attendees.orEmpty().firstNotNullOfOrNull { store.records[it.key] }
    // Prep reloads when the event or that person changes and is null when no guest has a record.
    LaunchedEffect(ev.key, lead?.id) { prep = lead?.let { loadPrep(it) } }
    Column {
        SheetHeader(ev.title, { store.openEvent = null })
        LazyColumn(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                val s = ev.startInstant
                Text(
                    listOfNotNull(s?.let { MtgDate.format(it, "EEEE d MMMM") }, timeRange(ev)).joinToString(" · "),
                    style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                )
                // The countdown shows only when countdownLabel returns text for the start, end and
                // current second.
                s?.let { countdownLabel(it, ev.endInstant, now) }?.let { Text(it, style = Type.sans(13.sp, FontWeight.Medium, Palette.accent)) }
                // A blank location is hidden.
                ev.location?.takeIf { it.isNotBlank() }?.let { Text(it, style = Type.sans(13.sp, color = Palette.secondary)) }
            }
            // The button names the conference when one is known.
            ev.joinUrl?.let { url ->
                item { MtgPrimaryButton(ev.conference?.let { "Join on ${it.label}" } ?: "Join meeting") { MtgJoin.open(url) } }
            }
            val attendees = ev.attendees.orEmpty()
            // RSVP choices show only to an invited self who is not the organizer.
            if (attendees.any { it.isSelf == true } && ev.organizer?.isSelf != true) item {
                MtgFlow {
                    for ((r, label) in listOf(MtgResponse.Accepted to "Yes", MtgResponse.Tentative to "Maybe", MtgResponse.Declined to "No")) {
                        MtgChoicePill(label, response == r) {
                            // Without an event id, a tap changes nothing.
                            val id = ev.id ?: return@MtgChoicePill
                            // The answer changes at once; a failure restores prev and a success
                            // tells the store through didWrite.
                            val prev = response
                            response = r
                            scope.launch {
                                runCatching { MeetingsService.rsvp(id, r) }
                                    .onSuccess { store.didWrite() }
                                    .onFailure { response = prev; MtgToast.error("Couldn't send your answer") }
                            }
                        }
                    }
                }
            }
            if (attendees.isNotEmpty()) {
                // The tally text loses its leading "· " to serve as the subtitle.
                item { MtgFieldLabel("Guests", subtitle = rsvpTally(attendees).removePrefix("· ")) }
                // Items are keyed by attendee key, or by hash code when the key is empty.
                items(attendees, key = { it.key.ifEmpty { it.hashCode().toString() } }) { a ->
                    val rec = store.records[a.key]
                    // A guest with a key but no record gets an Add menu; one without a key gets a
                    // bare card; a known guest gets the record menu.
                    if (rec == null && a.key.isNotEmpty()) GlassMenu(
                        trigger = { MtgAttendeeCard(store, a, false) },
                        items = { item("Add to everything", Icon.plus) { adding = a } },
                    )
                    else if (rec == null) MtgAttendeeCard(store, a, false)
                    else GlassMenu(trigger = { MtgAttendeeCard(store, a, false) }, items = MtgRecordMenuAction(store.nameOf(a), rec, uri, store, nav))
                }
            }
            prep?.let { p -> item { MtgPrepSection(p) } }
            // Attachment text is removed and HTML turned to plain text before trimming; empty text
            // hides the block.
            val notes = MtgText.stripAttachments(ev.description).let { if (MtgText.isHtml(it)) MtgText.plainFromHtml(it) else it }.trim()
            if (notes.isNotEmpty()) item {
                MtgFieldLabel("Description")
                Text(notes, style = Type.sans(13.sp, color = Palette.ink))
            }
            // The attachments section needs the event's iCalUID, which both loading and adding
            // use.
            ev.iCalUID?.let { ical ->
                item {
                    MtgFieldLabel("Attachments")
                    MtgFlow { mtgAttachmentsSectionContent(attachments.value, scope, ev, ical, nav, uri, attachments) }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(Modifier.weight(1f)) { BrandField(value = linkText, onChange = { linkText = it }, placeholder = "Paste a link") }
                        // Blank input is ignored. On success the field clears and the list
                        // reloads, and a failed reload is ignored.
                        MtgPill("Add", onClick = {
                            val url = linkText.trim()
                            if (url.isEmpty()) return@MtgPill
                            scope.launch {
                                runCatching { MeetingsService.addLinkAttachment(ical, ev.id, ev.sourceAccountId, url) }
                                    .onSuccess { linkText = ""; runCatching { MtgAttachmentsSectionLoad(ical, attachments) } }
                                    .onFailure { MtgToast.error((it as? Api.Failure)?.message ?: "Could not add that") }
                            }
                        })
                    }
                }
            }
            // The sheet closes before the matching recording opens.
            recordingFor(ev, store.recordings.orEmpty())?.let { rec ->
                item { MtgPill("Recording: ${rec.title.ifEmpty { "Open" }}", leading = { IconView(Icon.video, 12.dp) },
                    onClick = { store.openEvent = null; OpenRecordingHandler(nav)(rec) }) }
            }
            // Edit and Delete show only when canEdit allows it for this user.
            if (ev.canEdit(store.userId)) item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Edit closes the sheet and opens compose in edit mode; a missing end becomes
                    // start plus 3600 s.
                    MtgPill("Edit", leading = { IconView(Icon.edit, 12.dp) }, onClick = {
                        val s = ev.startInstant ?: return@MtgPill
                        store.openEvent = null
                        store.compose = MeetingsStore.Compose(s, ev.endInstant ?: s.plusSeconds(3600), editing = ev, full = true)
                    })
                    // Delete goes straight to the store, with no confirmation here.
                    MtgPill("Delete", leading = { IconView(Icon.trash, 12.dp) }, onClick = { store.delete(ev) })
                }
            }
        }
    }
    // The add sheet is drawn over the event sheet while adding is set; closing clears it.
    adding?.let { MtgAddToRecordsSheet(store, it) { adding = null } }
}

/** The prep for a meeting's first guest with a record: their brief and last touch, and their company's brief. */
private suspend fun loadPrep(person: MtgRecord): Prep {
    // The company brief is fetched only when the person has a companyId, before the person's own
    // brief and last touch, one after another.
    val company = person.companyId?.let { id ->
        PrepCompany(id, person.companyName.orEmpty(), person.companyDomain, MeetingsService.brief("company", id))
    }
    // The name falls back to the email, then to empty text.
    return Prep(person.id, person.name ?: person.email.orEmpty(), person.imageUrl, fetchBrief(person), fetchLastTouch(person), company)
}

/** The prep: who the meeting is with, what the briefs say, and the last conversation. */
@Composable
private fun MtgPrepSection(prep: Prep) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MtgFieldLabel("Prep")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Avatar(prep.name, prep.image, 26.dp)
            Text(prep.name, style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
        }
        // Brief bullets show when a brief exists.
        prep.brief?.bullets.orEmpty().forEach { Text("• ${it.text}", style = Type.sans(13.sp, color = Palette.ink)) }
        // The line joins "Last touch", a non-empty relative age and the snippet when present.
        prep.touch?.let { t ->
            Text(listOfNotNull("Last touch", MtgDate.ago(t.lastMessageAt).takeIf { it.isNotEmpty() }, t.snippet).joinToString(" · "),
                style = Type.sans(12.sp, color = Palette.secondary))
        }
        // The company line joins a non-empty name and the domain.
        prep.company?.let { c ->
            Text(listOfNotNull(c.name.takeIf { it.isNotEmpty() }, c.domain).joinToString(" · "),
                style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
            c.brief?.bullets.orEmpty().forEach { Text("• ${it.text}", style = Type.sans(13.sp, color = Palette.ink)) }
        }
    }
}

/** Adds a guest who has no record to the workspace's people, then looks them up again. */
@Composable
private fun MtgAddToRecordsSheet(store: MeetingsStore, attendee: MtgAttendee, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf(attendee.email.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    // The name is trimmed once and used for both the heading and the save.
    val name = store.nameOf(attendee).trim()
    StandardSheet(onDismiss = onClose) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Add $name to everything", style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink))
            BrandField(value = email.value, onChange = { email.value = it }, placeholder = "Email")
            MtgPrimaryButton("Add", saving.value) {
                // saving blocks a second tap while a save runs; the state is passed to
                // mtgAddToRecordsSave, and this block only sets it to true.
                if (saving.value) return@MtgPrimaryButton
                saving.value = true
                scope.launch {
                    // The lookup lambda launches in store.scope rather than this sheet's scope.
                    mtgAddToRecordsSave(name, { store.scope.launch { resolveAttendeeCard(store, attendee) } }, onClose, email, saving)
                }
            }
        }
    }
}

/** Calendar options: which connected calendars show, team calendars to overlay, and time zones. */
@Composable
fun MtgCalendarOptions(store: MeetingsStore) {
    var zoneQuery by remember { mutableStateOf("") }
    Column {
        SheetHeader("Calendar options", { store.calOptionsOpen = false })
        LazyColumn(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A source switch is on when its account is not hidden; each change also tells the
            // store through didWrite.
            if (store.sources.isNotEmpty()) {
                item { MtgFieldLabel("Calendars") }
                items(store.sources, key = { it.accountId }) { src ->
                    MtgToggleRow(src.accountId !in store.hidden, { on ->
                        store.setHiddenSources(if (on) store.hidden - src.accountId else store.hidden + src.accountId)
                        store.didWrite()
                    }) { Text(src.email, style = Type.sans(14.sp, color = Palette.ink)) }
                }
            }
            // Team toggles change selectedTeam, which changes the calendar's cache key and so its
            // events.
            if (store.team.isNotEmpty()) {
                item { MtgFieldLabel("Team calendars") }
                items(store.team, key = { it.userId }) { m ->
                    MtgToggleRow(m.userId in store.selectedTeam, { on ->
                        store.selectedTeam = if (on) store.selectedTeam + m.userId else store.selectedTeam - m.userId
                    }) { Text(m.name ?: m.email ?: m.userId, style = Type.sans(14.sp, color = Palette.ink)) }
                }
            }
            item { MtgFieldLabel("Time zones", subtitle = "Up to ${MeetingsStore.MAX_ZONES}") }
            // A zone can be removed only while more than one remains, so this list never empties
            // from here.
            items(store.zones, key = { "z-$it" }) { z ->
                MtgPill("${z.replace('_', ' ')} (${MtgZones.offsetLabel(z)})",
                    onRemove = if (store.zones.size > 1) ({ store.updateZones(store.zones - z) }) else null)
            }
            // The search shows only below the store's zone limit.
            if (store.zones.size < MeetingsStore.MAX_ZONES) {
                item { BrandField(value = zoneQuery, onChange = { zoneQuery = it }, placeholder = "Add a time zone") }
                // Spaces become underscores and case is ignored, so "new york" matches
                // America/New_York.
                val q = zoneQuery.trim().replace(' ', '_').lowercase()
                // At least two characters are needed; up to eight sorted matches appear, leaving
                // out zones already added.
                if (q.length >= 2) {
                    val matches = ZoneId.getAvailableZoneIds().filter { it.lowercase().contains(q) && it !in store.zones }.sorted().take(8)
                    // Match items are keyed "m-" plus the zone id, apart from the "z-" keys of
                    // chosen zones.
                    items(matches.size, TimezoneItemKey({ "m-$it" }, matches), TimezoneItemContentType(TimezoneItemNoContentType, matches)) {
                        // Picking a match adds it and clears the query.
                        TimezoneItemContent(matches, { z -> store.updateZones(store.zones + z); zoneQuery = "" }, "")(this, it)
                    }
                }
            }
        }
    }
}

/** A yes/no confirmation sheet. */
@Composable
fun ConfirmSheet(title: String, body: String?, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Dismissing the sheet and tapping Cancel both call onDismiss; confirming calls only
    // onConfirm.
    StandardSheet(onDismiss = onDismiss) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink))
            body?.let { Text(it, style = Type.sans(14.sp, color = Palette.secondary)) }
            MtgPrimaryButton(confirmLabel, onClick = onConfirm)
            Text("Cancel", Modifier.fillMaxWidth().tap(onClick = onDismiss).padding(8.dp),
                style = Type.sans(14.sp, color = Palette.secondary))
        }
    }
}

/** One day's header cell: weekday and date, today marked. */
@Composable
fun DayHeaderCell(date: LocalDate, mode: MeetingsStore.Mode, width: Dp, isToday: Boolean) {
    // Month mode shows a one-letter weekday and no date; other modes show a short weekday and the
    // date, accented for today.
    Column(Modifier.width(width).padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(MtgDate.format(date, if (mode == MeetingsStore.Mode.Month) "EEEEE" else "EEE"),
            style = Type.sans(11.sp, color = Palette.secondary))
        if (mode != MeetingsStore.Mode.Month) {
            Text("${date.dayOfMonth}", style = Type.sans(15.sp, FontWeight.SemiBold, if (isToday) Palette.accent else Palette.ink))
        }
    }
}
