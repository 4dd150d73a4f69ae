/*
 * Builds the meetings screen in Compose around one MeetingsStore, which every part of the screen
 * reads and writes. MeetingsScreen loads settings, reloads when pending deletes change, and
 * applies deep-link parameters. It also registers the create action and lays out the header and
 * the tab content, which cross-fades when the tab changes. Overlays sit on top: the composer card
 * and the event and calendar-options sheets each appear while their store field is set and close
 * by clearing that field. The topbar menu and the header picker both write only s.tab, while the
 * calendar controls call the store's month, today and options actions.
 */
package company.thetool.everything.features.meetings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.LocalIsPushed
import company.thetool.everything.nav.PageCreate
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.BarBubble
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.RisingCard
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.glass
import company.thetool.everything.ui.kit.rememberFlag
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.drop

/** Meetings screen. The [PageCreate] action adds a new meeting, or a new
 *  meeting type on the Meeting Types tab. The tab switch lives in the
 *  topbar sections menu; on the Calendar tab the header shows the month
 *  toggle instead of the section picker. */
@Composable
fun MeetingsScreen(href: Href) {
    val scope = rememberCoroutineScope()
    // remember keeps a single store across recompositions, and it is built with the composition's
    // own coroutine scope, which ends when the screen leaves composition.
    val s = remember { MeetingsStore(scope) }
    val pushed = LocalIsPushed.current
    LaunchedEffect(Unit) { s.loadSettings() }
    // Loaded again as the shared pending deletes change: one made on a page left meanwhile is gone by then.
    LaunchedEffect(Unit) { snapshotFlow { s.pendingDeletes.size }.drop(1).collect { s.didWrite() } }
    // Deep links: ?tab=<raw> picks the tab, ?new or ?create opens a blank
    // meeting, and ?event=<id> (optionally with ?date=<yyyy-mm-dd>) looks
    // the event up around that day and opens it.
    val hrefKey = href.toString()
    // Keyed on the href's string form, so a changed link restarts this block, and a run still in
    // progress is cancelled.
    LaunchedEffect(hrefKey) {
        // An unknown or missing tab value makes Tab.of yield null, which leaves the current tab as
        // it is.
        MeetingsStore.Tab.of(href.param("tab"))?.let { s.tab = it }
        if (href.param("new") != null || href.param("create") != null) s.newMeeting()
        // Without an event parameter the block ends here, after the tab and new-meeting steps.
        val eid = href.param("event") ?: return@LaunchedEffect
        // A malformed date makes runCatching yield null, so the link falls back to today in
        // MtgDate.zone instead of failing.
        val day = href.param("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: LocalDate.now(MtgDate.zone)
        // The window runs from midnight the day before to midnight two days after, taken at UTC.
        // For example, a date of the 10th queries the 9th 00:00 up to the 12th 00:00, which covers
        // three whole days.
        val from = day.minusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC)
        val to = day.plusDays(2).atStartOfDay().toInstant(ZoneOffset.UTC)
        // A thrown error becomes an empty list, so a failed lookup opens nothing.
        val events = runCatching { MeetingsService.events(from, to, 250, s.userId, emptyList()) }
            .getOrDefault(emptyList())
        // Only an exact id match opens the sheet. With no match, openEvent keeps its earlier
        // value.
        events.firstOrNull { it.id == eid }?.let { s.openEvent = it }
    }

    val newLabel = if (s.tab == MeetingsStore.Tab.MeetingTypes) "New meeting type" else "New meeting"
    // The key carries the tab's raw value, so it changes along with the tab, and the callback
    // below checks the tab again when it runs.
    PageCreate(newLabel, "meetings:${s.tab.raw}") {
        // On Meeting Types the counter is only bumped. On the other tabs a meeting is started
        // unless connected is exactly false, so a null state still allows it.
        if (s.tab == MeetingsStore.Tab.MeetingTypes) s.newMeetingType++
        else if (s.connected != false) s.newMeeting()
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Page(
            title = if (pushed) "Meetings" else null,
            topBar = { SectionsBubble(s) },
        ) { pad ->
            Column(
                Modifier.fillMaxSize().padding(top = pad.calculateTopPadding()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                MeetingsPageHeader(s)
                // weight(1f) gives the tab content all the height left under the header, and the
                // old and new tab fade at the same time.
                AnimatedContent(
                    targetState = s.tab,
                    transitionSpec = { fadeIn(Motion.smooth()) togetherWith fadeOut(Motion.smooth()) },
                    modifier = Modifier.weight(1f),
                    label = "meetingsTab",
                ) { tab ->
                    MeetingsScreenTabContent(pad, s)(this, tab)
                }
            }
        }
        // One RisingCard hosts every compose flow; it rises taller for a
        // full compose or while editing.
        val compose = s.compose
        // The card stays in composition and uses visible to show or hide itself. Dismissing it
        // clears s.compose, which hides it again.
        RisingCard(
            visible = compose != null,
            onDismiss = { s.compose = null },
            frac = if (compose?.full == true || compose?.editing != null) 0.92f else 0.7f,
        ) {
            // The null check repeats visible so the composer is only built with a real compose
            // value. Its close callback clears the same field as dismissing the card.
            if (compose != null) MtgComposer(s, compose) { s.compose = null }
        }
        // The sheet exists only while openEvent is set, whether by the deep link or by other code,
        // and dismissing it clears the field.
        s.openEvent?.let { ev ->
            StandardSheet(onDismiss = { s.openEvent = null }) { MtgEventSheet(s, ev) }
        }
        if (s.calOptionsOpen) {
            StandardSheet(onDismiss = { s.calOptionsOpen = false }) { MtgCalendarOptions(s) }
        }
    }
}

/** The page's topbar sections bubble: one menu to switch between the
 *  store's tabs. */
@Composable
private fun SectionsBubble(s: MeetingsStore) {
    val open = rememberFlag(false)
    GlassMenu(
        open = open,
        icon = { IconView(Icon.bars, 20.dp, null, Palette.ink) },
    ) {
        // One item per Tab entry, and the item matching the current tab is marked selected.
        for (t in MeetingsStore.Tab.entries) {
            item(t.label, selected = s.tab == t) { s.tab = t }
        }
    }
}

/** The header row under the topbar: the month toggle on the Calendar tab
 *  (plus Today and calendar options), the section picker on the others. */
@Composable
private fun MeetingsPageHeader(s: MeetingsStore) {
    // This flag is local to the header and drives only the section picker, apart from the topbar
    // menu's own flag.
    val menuOpen = rememberFlag(false)
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 2.dp, end = 16.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (s.tab == MeetingsStore.Tab.Calendar) {
            // The title shows only the month name of calAnchor under the "MMMM" pattern, and
            // tapping it toggles the month view.
            TitleLabel(
                text = MtgDate.format(s.calAnchor, "MMMM"),
                Modifier.semanticsLabel(if (s.calMonthOpen) "Hide month" else "Pick a month"),
            ) { s.calToggleMonth() }
        } else {
            Box(contentAlignment = Alignment.TopStart) {
                // The haptic fires before the picker opens, and the same flag closes it again on
                // dismiss.
                TitleLabel(s.tab.label) { Haptic.light(); menuOpen.value = true }
                GlassPicker(
                    open = menuOpen.value,
                    onDismiss = { menuOpen.value = false },
                    options = MeetingsStore.Tab.entries.map { PickerOption(it.raw, it.label) },
                    selected = setOf(s.tab.raw),
                    label = "section",
                    typeahead = false,
                    onSelect = { o ->
                        MeetingsStore.Tab.of(o.id)?.let { s.tab = it }
                    },
                )
            }
        }
        // The weighted spacer pushes the Today and options controls to the trailing edge; on other
        // tabs it simply fills the row.
        Spacer(Modifier.weight(1f))
        if (s.tab == MeetingsStore.Tab.Calendar) {
            // Clip comes before the glass effect and the tap, so both the effect and the touch
            // area follow the capsule shape.
            Box(
                Modifier
                    .height(40.dp)
                    .clip(capsule)
                    .glass(capsule)
                    .tap { s.calToday() }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Today", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            }
            BarBubble(
                action = { Haptic.light(); s.calOptionsOpen = true },
                label = "Calendar options",
                modifier = Modifier.size(40.dp),
            ) {
                IconView(Icon.ellipsis, 18.dp, null, Palette.ink)
            }
        }
    }
}

/**
 * A 44dp-high capsule tap target that shows a single-line page title followed by a faded down
 * chevron.
 */
@Composable
private fun TitleLabel(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier
            .height(44.dp)
            .clip(capsule)
            .tap(onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // maxLines = 1 keeps a long month or tab name on one line, and the letter spacing is
        // tightened by -0.7sp.
        Text(text, maxLines = 1, style = Type.pageTitle.copy(letterSpacing = (-0.7).sp))
        IconView(Icon.chevronDown, 18.dp, tint = Palette.ink.copy(alpha = 0.6f))
    }
}

/** Width of the day calendar's time gutter: 40dp per zone (at least one)
 *  plus 22dp. */
fun gutterWidth(zones: Int): Dp = (40 * maxOf(1, zones) + 22).dp
