/*
 * Renders the meetings agenda tab: events load through MeetingsService, are grouped by calendar
 * day, and show as day headers followed by tappable rows that expand into a detail card.
 * MeetingsAgendaTab owns the list state: the loaded events, a load error, and the key of the
 * single expanded row. It reloads whenever store.revision changes and on pull-to-refresh, and both
 * paths run the same load routine. AgendaRow reads attendee data from the store's records and
 * googleNames. eventMenu writes the store's openEvent, editingKey and compose fields, or calls
 * delete, which the rest of the screen reacts to.
 */
package company.thetool.everything.features.meetings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Capsule
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.MenuScope
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.webCard
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// Agenda tab: events grouped by day; tapping a row expands its details.
@Composable
fun MeetingsAgendaTab(store: MeetingsStore, bottom: Dp) {
    // Null means nothing has loaded yet, so the skeleton shows. An empty list instead leads to the
    // "No upcoming events" text.
    var events by remember { mutableStateOf<List<MtgEvent>?>(null) }
    // The error text is only rendered while events is still null, so it never replaces a list that
    // has already loaded.
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the key of at most one open row, so opening another row collapses the previous one.
    var expanded by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // Events are assigned before resolveEvents runs. If name resolution throws, the catch sees a
    // non-null list and sets no error, so the new events stay on screen.
    suspend fun load() {
        try {
            val loaded = MeetingsService.agendaEvents(store.mayBeStale)
            events = loaded; error = null
            // Resolve attendee names for the loaded events.
            store.resolveEvents(loaded)
        } catch (e: Exception) {
            // Cancellation must propagate so that a restart of the effect, when revision changes,
            // or leaving composition really stops the load rather than counting as a failure.
            if (e is CancellationException) throw e
            // Keep showing the last-good list on a background refresh failure.
            if (events == null) error = (e as? Api.Failure)?.message ?: "Failed to load events"
        }
    }
    // A change in store.revision cancels the running load and starts a fresh one.
    LaunchedEffect(store.revision) { load() }

    PullRefresh({ load() }) {
        LazyColumn(Modifier.fillMaxSize(), listState,
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = bottom + 24.dp)) {
            // A local copy lets the delegated state be smart-cast to non-null in the branches
            // below.
            val evs = events
            if (error != null && evs == null) {
                item {
                    Text(error ?: "", Modifier.padding(vertical = 24.dp),
                        style = Type.sans(13.sp, color = Palette.secondary))
                }
            } else if (evs == null) {
                item { AgendaSkeleton() }
            } else {
                // Events are filtered by store.visible before grouping. groupByDay also drops
                // events that have no start, so either step can leave the list empty.
                val days = groupByDay(store.visible(evs))
                if (days.isEmpty()) item {
                    Text("No upcoming events", Modifier.padding(vertical = 24.dp),
                        style = Type.sans(13.sp, color = Palette.secondary))
                }
                for ((date, dEvents) in days) {
                    // Lazy list keys must be unique across the whole list. Header and spacer keys
                    // therefore carry their own prefixes plus the date, apart from the event keys.
                    item(key = "h-$date") { DayHeader(date) }
                    // Tapping the open row sets expanded back to null. Tapping any other row
                    // switches expanded to that row's key.
                    items(dEvents, key = { it.key }) { ev ->
                        AgendaRow(store, ev, expanded == ev.key,
                            onTap = { expanded = if (expanded == ev.key) null else ev.key }
                        )
                    }
                    item(key = "gap-$date") { Box(Modifier.fillMaxWidth().height(14.dp)); Unit }
                }
            }
        }
    }
    // Opening a detail card keeps it on screen: wait for the expand to lay out,
    // then scroll the opened card to the top.
    LaunchedEffect(expanded) {
        // A collapse needs no scrolling.
        val key = expanded ?: return@LaunchedEffect
        // The wait gives the expanding card time to start laying out before positions are read.
        delay(60)
        // The scroll only happens if the row is currently visible. The match works because event
        // items are keyed by ev.key.
        val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key } ?: return@LaunchedEffect
        // The index counts headers and spacer items too, since it comes from the lazy list's own
        // layout info.
        listState.animateScrollToItem(info.index)
    }
}

/**
 * Buckets events by MtgDate.day of their start and returns days in ascending order, with each
 * day's events sorted by start. Events without a start are skipped. Example: Tue 09:00, Mon 14:00,
 * Tue 08:00 become [(Mon, [14:00]), (Tue, [08:00, 09:00])]. The insertion order of the
 * LinkedHashMap is discarded by toSortedMap.
 */
private fun groupByDay(events: List<MtgEvent>): List<Pair<LocalDate, List<MtgEvent>>> {
    val grouped = LinkedHashMap<LocalDate, MutableList<MtgEvent>>()
    for (ev in events) {
        val s = ev.startInstant ?: continue
        grouped.getOrPut(MtgDate.day(s)) { mutableListOf() }.add(ev)
    }
    return grouped.toSortedMap().map { (d, list) -> d to list.sortedBy { it.startInstant } }
}

@Composable
internal fun DayHeader(date: LocalDate) {
    // Today is taken in MtgDate.zone and recomputed on every composition.
    val today = LocalDate.now(MtgDate.zone)
    // A header for today reads "Today" and one for the next day reads "Tomorrow". Any other date
    // shows its weekday name from the "EEEE" pattern.
    val label =
        if (date == today) "Today"
        else if (date == today.plusDays(1)) "Tomorrow"
        else MtgDate.format(date, "EEEE")
    val isToday = date == today
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A tile with the day of the month, inked only for today.
        Box(
            Modifier.size(40.dp).clip(ContinuousShape(12.dp))
                .background(if (isToday) Palette.ink else Palette.oat),
            contentAlignment = Alignment.Center
        ) { Text(MtgDate.format(date, "d"), style = Type.sans(14.sp, FontWeight.Bold, if (isToday) Palette.onInk else Palette.secondary)) }
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(label, style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
            Text(MtgDate.format(date, "d MMMM, yyyy"), style = Type.sans(12.sp, color = Palette.secondary))
        }
        // The weighted hairline fills whatever width the labels leave.
        Box(Modifier.weight(1f).height(1.dp).background(Palette.hairline.copy(alpha = 0.6f)))
    }
}

@Composable
internal fun AgendaRow(store: MeetingsStore, ev: MtgEvent, open: Boolean, onTap: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    val attendees = ev.attendees.orEmpty()
    // Lead is the first attendee, in list order, who has an entry in store.records. That is not
    // necessarily the first attendee.
    val lead = attendees.asSequence().mapNotNull { store.records[it.key] }.firstOrNull()
    // The fallback order is: lead's name, the first attendee's displayName, the first attendee's
    // googleNames entry, the event summary, then "?". In this code the title only feeds the avatar
    // below.
    val title = lead?.name ?: attendees.firstOrNull()?.displayName ?: attendees.firstOrNull()?.let { store.googleNames[it.key] } ?: (ev.summary ?: "?")
    // Remembered per row; GlassMenu reads and toggles it to show or hide the menu.
    val menuOpen = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().webCard(0.dp)) {
    GlassMenu(
        open = menuOpen,
        onTap = onTap,
        content = {
            Row(
                Modifier.fillMaxWidth()
                    .padding(10.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A company logo is shown when the lead has either a logo URL or a company name.
                // Otherwise the row shows a person avatar.
                if (lead?.companyLogoUrl != null || lead?.companyName != null) {
                    CompanyLogo(lead?.companyName, lead?.companyDomain, 32.dp, lead?.companyLogoUrl)
                } else Avatar(title, lead?.imageUrl, 32.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(ev.title, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1)
                    // All-day events say "All day". A timed event with no start shows an empty
                    // label.
                    val timeLabel = if (isAllDay(ev)) "All day" else ev.startInstant?.let { MtgDate.time(it) } ?: ""
                    Text(timeLabel, style = Type.sans(12.sp, color = Palette.secondary))
                    // The compact avatar strip is hidden while the row is open, because the
                    // expanded card lists attendees itself.
                    if (!open && attendees.isNotEmpty()) Row(
                        Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        for (a in attendees.take(3)) {
                            val rec = store.records[a.key]
                            Avatar(store.nameOf(a), rec?.imageUrl, 16.dp)
                        }
                        // With 5 attendees the row shows 3 avatars and "+2".
                        if (attendees.size > 3) Text("+${attendees.size - 3}", style = Type.sans(10.sp, color = Palette.secondary))
                    }
                }
                // Join indicator; the labeled button shows inside the expanded card.
                if (ev.joinUrl != null && !open) IconView(Icon.video, 15.dp, tint = Palette.accent)
            }
        }
    ) { eventMenu(store, ev, uriHandler::openUri) }

    // The detail section expands and fades in with open, and shrinks and fades out when it closes.
    AnimatedVisibility(
        open,
        enter = expandVertically(Motion.fold()) + fadeIn(Motion.fold()),
        exit = shrinkVertically(Motion.fold()) + fadeOut(Motion.fold())
    ) {
    Column(Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.hairline.copy(alpha = 0.6f)))
        Text(timeRange(ev), style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
        val loc = ev.location
        // Tapping the location opens a map search with the location passed through
        // MeetingsService.enc.
        if (!loc.isNullOrEmpty()) Row(
            Modifier.tap { uriHandler.openUri("https://maps.google.com/?q=${MeetingsService.enc(loc)}") },
            horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            IconView(Icon.mapPin, 13.dp, tint = Palette.accent)
            Text(loc, style = Type.sans(12.sp, color = Palette.accent), maxLines = 2)
        }
        if (attendees.isNotEmpty()) {
            Text("Attendees", style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary))
            // Up to six attendee cards are shown. With 8 attendees that means 6 cards and "+2
            // more".
            for (a in attendees.take(6)) MtgAttendeeCard(store, a, true)
            if (attendees.size > 6) Text("+${attendees.size - 6} more", style = Type.sans(11.sp, color = Palette.secondary))
        }
        // Labeled join button.
        ev.joinUrl?.let { url ->
            Row(
                Modifier.height(36.dp).clip(Capsule).background(Palette.ink)
                    .tap { Haptic.medium(); MtgJoin.open(url) }
                    .padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconView(Icon.video, 14.dp, tint = Palette.onInk)
                Text("Join meeting", style = Type.sans(14.sp, FontWeight.SemiBold, Palette.onInk))
            }
        }
    }
    }
    }
}

/**
 * Returns "-" when either the start or end is missing, even for all-day events, since those checks
 * come first. Otherwise it gives "All day" or "start to end" from MtgDate.time.
 */
fun timeRange(ev: MtgEvent): String {
    val s = ev.startInstant ?: return "-"
    val e = ev.endInstant ?: return "-"
    return if (isAllDay(ev)) "All day" else "${MtgDate.time(s)} to ${MtgDate.time(e)}"
}

/**
 * "Open" is always the first item. The join item appears only when the event has a joinUrl, and it
 * names the conference label when one exists. The editing items appear only when canEdit passes
 * for store.userId.
 */
fun MenuScope.eventMenu(store: MeetingsStore, ev: MtgEvent, openUri: (String) -> Unit) {
    item("Open") { store.openEvent = ev }
    val joinUrl = ev.joinUrl
    if (joinUrl != null) {
        val label = ev.conference?.let { "Join on ${it.label}" } ?: "Join meeting"
        item(label, Icon.video) { MtgJoin.open(joinUrl) }
    }
    // All-day events are not offered move or resize. They can still be edited or deleted through
    // the items below.
    if (ev.canEdit(store.userId) && !isAllDay(ev)) {
        item("Move or resize") {
            Haptic.medium()
            // Setting editingKey hands the event to whatever part of the screen watches that
            // field.
            store.editingKey = ev.key
        }
    }
    if (ev.canEdit(store.userId)) {
        item("Edit", Icon.edit) {
            // Edit does nothing for an event without a start. A missing end defaults to one hour
            // after the start (3600 seconds).
            val s = ev.startInstant ?: return@item
            val e = ev.endInstant ?: s.plusSeconds(3600)
            store.compose = MeetingsStore.Compose(s, e, editing = ev, full = true)
        }
        // Deletion goes straight to store.delete from the menu.
        item("Delete", Icon.trash, true) { store.delete(ev) }
    }
}

@Composable
private fun AgendaSkeleton() {
    // Five placeholder rows (0..4) mimic an avatar plus two text lines while the first load is
    // pending.
    SkeletonPulse {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("", style = Type.mono(10.sp)) // spacer
            for (i in 0..4) Row(Modifier.fillMaxWidth().padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(30.dp).clip(ContinuousShape(8.dp)).background(Palette.oat))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Box(Modifier.fillMaxWidth(0.6f).height(8.dp).clip(ContinuousShape(3.dp)).background(Palette.oat))
                    Box(Modifier.fillMaxWidth(0.8f).height(5.dp).clip(ContinuousShape(3.dp)).background(Palette.oat))
                }
            }
        }
    }
}
