/*
 * Builds two sheet bodies for the inbox composer: one that assembles a send schedule and one that
 * edits To and Cc recipients. The schedule sheet keeps recurring days, one-off dates and a send
 * time in local Compose state. Choosing recurring days clears the one-off dates, and picking a
 * date clears the recurring days. It passes whatever InboxTimezone.buildRecurring returns to
 * tools.stageSchedule and then closes. The recipients sheet owns its draft, token and suggestion
 * state and hands the same holders to a zone composable twice, first for To and then for Cc, so
 * both zones share them.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import java.time.LocalDateTime
import kotlin.collections.emptyList
import kotlin.collections.emptyMap

/** Schedule sheet — recurring chips + one-off date/time, a dashed date picker, timezone-aware. */
@Composable
fun InboxScheduleContent(tools: InboxComposerTools, close: () -> Unit) {
    // The context is needed to open the date and time picker dialogs from click handlers, which
    // run outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the selected day keys from Recurrence.pickerDays; it is emptied whenever a one-off
    // date is added.
    var recurring by remember { mutableStateOf(emptyList<String>()) }
    // Holds one-off dates as strings, kept free of duplicates and sorted as plain strings; it is
    // emptied whenever a recurring chip is toggled.
    var dates by remember { mutableStateOf(emptyList<String>()) }
    // The send time starts at "09:00" and is replaced only by the value the time picker returns.
    var time by remember { mutableStateOf("09:00") }

    // Picking a date already in the list changes nothing, including the recurring days. A new date
    // is appended, the list is re-sorted, and recurring is cleared, so a schedule never mixes both
    // modes.
    fun pickDate() = showDatePicker(context) { chosen ->
        if (chosen !in dates) {
            dates += chosen
            dates = dates.sorted()
            recurring = emptyList()
        }
    }

    // The max height of 600dp together with verticalScroll makes the whole sheet scroll once its
    // content is taller than that.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 600.dp).verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header — serif title + small mono context line.
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Schedule send", style = Type.serif(22.sp, FontWeight.SemiBold, Palette.ink))
                // This 28dp circular button closes the sheet without staging anything.
                Box(
                    Modifier.size(28.dp).clip(CircleShape).background(Palette.surface).bounceClick(pressedScale = 0.9f) { close() },
                    contentAlignment = Alignment.Center
                ) { Text("✕", style = Type.sans(10.sp, FontWeight.SemiBold, Palette.ink2)) }
            }

            val local = InboxTimezone.zoned(null)
            // The timezone shown here comes from the same buildRecurring call as the confirm
            // button. When that call returns null, for example with no days and no dates, the line
            // reads "missing timezone".
            Text(
                "nd. · ${InboxTimezone.buildRecurring(recurring, dates.joinToString(), time)?.timezone ?: "missing timezone"}",
                style = TypeMono.mono(9.sp, 1.sp, Palette.tertiary)
            )
            // LocalDateTime.now() is read during composition and no state tracks it, so this clock
            // changes only when the sheet recomposes for some other reason.
            Text(
                "Your clock — ${InboxTimezone.formatZoned(LocalDateTime.now(), "h:mma · EEE d MMM")}",
                modifier = Modifier.padding(top = 2.dp),
                style = Type.sans(12.sp, null, Palette.tertiary)
            )
        }

        // Recurring — black/white chips with a checkmark when on.
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Recurring", style = TypeMono.mono(9.sp, 1.sp, Palette.tertiary))
            // maxItemsInEachRow caps each row at three day chips, so more days wrap onto further
            // rows.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                maxItemsInEachRow = 3
            ) {
                Recurrence.pickerDays.forEach { day ->
                    val on = day in recurring
                    // A chip is ink-coloured when its day is in recurring. Tapping it removes or
                    // adds that day and also empties dates, even if the chip is being turned off.
                    Surface(
                        shape = ComposeShape.RoundedCornerShape(20.dp),
                        color = if (on) Palette.ink else Palette.bgTopEnd,
                        modifier = Modifier.bounceClick { recurring = if (on) recurring - day else recurring + day; dates = emptyList() }
                    ) {
                        Row(
                            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkmark is drawn only for selected days, so its presence
                            // shifts the label to the right.
                            if (on) CheckIcon(12.dp, Palette.bgTopEnd, 1.5.dp)
                            Text(Recurrence.dayLabel(day), style = Type.sans(12.sp, FontWeight.SemiBold, if (on) Palette.bgTopEnd else Palette.ink2))
                        }
                    }
                }
            }
        }

        // Pick a date — dashed outline button.
        Box(Modifier.padding(horizontal = 16.dp)) {
            // A dashed outline marks this as an action rather than a value; each tap opens the
            // picker through pickDate.
            Box(
                Modifier.fillMaxWidth().dashedBorder(Palette.inkFaint, ComposeShape.RoundedCornerShape(12.dp))
                    .bounceClick { pickDate() }.padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) { Text("Pick date(s) →", style = TypeMono.mono(9.sp, 1.5.sp, Palette.tertiary)) }
        }

        // Chosen dates — removable chips.
        if (dates.isNotEmpty()) {
            // This row appears only while at least one date is chosen. The chips follow the sorted
            // order of dates.
            FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                dates.forEach { iso ->
                    Surface(shape = ComposeShape.RoundedCornerShape(20.dp), color = Palette.ink06, modifier = Modifier.bounceClick { dates = dates - iso }) {
                        Row(
                            Modifier.padding(start = 14.dp, end = 10.dp, top = 6.dp, bottom = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(InboxRelativeTime.shortDateLabel(iso), style = Type.sans(11.5.sp, FontWeight.Medium, Palette.ink))
                            Text("✕", style = Type.sans(9.sp, FontWeight.SemiBold, Palette.tertiary))
                        }
                    }
                }
            }
        }

        // Time ink input, a bounceClick styled button.
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Send at", style = Type.sans(11.5.sp, FontWeight.Medium, Palette.tertiary))
            // The picker opens seeded with the current time, and its result overwrites time. The
            // label shows that value converted by formatTime12h.
            Box(
                Modifier.bounceClick { showTimePicker(context, time) { time = it } }.clip(ComposeShape.RoundedCornerShape(10.dp)).background(Palette.inkFaint).padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) { Text(InboxRelativeTime.formatTime12h(time), style = Type.sans(16.sp, FontWeight.Bold, Palette.ink)) }
        }
        // This adds 8dp on top of the column's 16dp spacing, so the confirm button sits further
        // from the time row.
        Spacer(Modifier.height(8.dp))

        // Confirm.
        val confirm = InboxTimezone.buildRecurring(recurring, dates.joinToString(), time)
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // When buildRecurring returns null, onClick is null and the label asks for a schedule.
            // Otherwise a tap stages the schedule first and only then closes the sheet.
            GlassChip(
                text = if (confirm != null) "Schedule send →" else "Pick a schedule",
                isInk = true,
                modifier = Modifier.fillMaxWidth(),
                alignCenter = true,
                onClick = confirm?.let { sched -> { tools.stageSchedule(sched); close() } }
            )
        }
    }
}

/** Recipients sheet — a To and a Cc zone, each with its chips, a text input and contact suggestions. */
@Composable
fun InboxRecipientsContent(tools: InboxComposerTools, close: () -> Unit) {
    // Pending input per zone, keyed by whether the zone is Cc; the suggestions belong to the zone
    // the token names.
    val drafts = remember { mutableStateOf(emptyMap<Boolean, String>()) }
    // The token starts as null, so at first no zone owns the suggestions.
    val token = remember { mutableStateOf<Boolean?>(null) }
    // A single suggestion list is shared by both zones instead of one list per zone.
    val suggestions = remember { mutableStateOf(emptyList<Triple<String, String?, String>>()) }
    // One scope is tied to this sheet's composition and handed to both zones, so any coroutines
    // they launch in it are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()

    // The outer column does not scroll, so the header and hint stay in place while only the inner
    // column scrolls.
    Column(
        modifier = Modifier.heightIn(max = 600.dp).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SheetHeader("Recipients", close)
        Text(
            "Type to add. Long-press a chip to move it between To and Cc.",
            modifier = Modifier.padding(horizontal = 16.dp),
            style = Type.sans(12.sp, color = Palette.secondary)
        )
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Both zone calls receive the same state holders and differ only in the cc flag. To is
            // composed first and always appears above Cc.
            inboxRecipientsContentZone(tools, scope, drafts, token, suggestions, cc = false)
            inboxRecipientsContentZone(tools, scope, drafts, token, suggestions, cc = true)
        }
    }
}
