package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

// The meeting composer's pieces: its data sources, the date and time buttons, guest chips,
// menu anchors and the color swatches.

/** The user's meeting types (booking links), offered when a new meeting is scheduled. */
object BookingLinks {
    suspend fun list(): List<MtgBookingLink> = MeetingsService.bookingLinks(false)
}

/** Contact suggestions for the composer's people field. */
object MtgGuestLookup {
    /** Contacts matching [query] that are not invited yet; nothing under two characters. */
    suspend fun suggest(query: String, invitees: List<MtgInvitee>): List<MtgContactSuggestion> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        // A short pause lets typing settle; the caller's effect cancels a stale lookup.
        delay(250)
        val taken = invitees.map { it.email.lowercase() }.toSet()
        return MeetingsService.searchContacts(q).filter { it.email.isNotBlank() && it.email.lowercase() !in taken }
    }
}

/** The meeting's date: picking a day keeps the time of day and the length. */
@Composable
fun MtgDateButton(start: Instant, end: Instant, onChange: (Instant, Instant) -> Unit) {
    BrandDatePicker(
        value = start.local(),
        onValueChange = { picked ->
            val duration = Duration.between(start, end)
            val old = MtgDate.local(start)
            val newStart = picked.toLocalDate().atTime(old.hour, old.minute).atZone(MtgDate.zone).toInstant()
            onChange(newStart, newStart.plus(duration))
        },
        label = "Date",
        parts = DateParts.Date,
        enabled = true,
    )
}

/** The start or end time ([editEnd]). A new start keeps the length (at least 15 minutes); an end at
 *  or before the start rolls to the next day. */
@Composable
fun MtgTimeButton(start: Instant, end: Instant, editEnd: Boolean, onChange: (Instant, Instant) -> Unit) {
    BrandDatePicker(
        value = (if (editEnd) end else start).local(),
        onValueChange = { picked ->
            val day = MtgDate.local(start).toLocalDate()
            val at = day.atTime(picked.hour, picked.minute).atZone(MtgDate.zone).toInstant()
            if (editEnd) {
                onChange(start, if (at <= start) at.plus(1, ChronoUnit.DAYS) else at)
            } else {
                val duration = maxOf(Duration.ofMinutes(15), Duration.between(start, end))
                onChange(at, at.plus(duration))
            }
        },
        label = if (editEnd) "End" else "Start",
        parts = DateParts.Time,
        enabled = true,
    )
}

/** A chosen guest with a remove button. */
@Composable
fun InviteeChip(invitee: MtgInvitee, onRemove: () -> Unit) {
    MtgPill(
        invitee.displayName ?: invitee.email,
        leading = { Avatar(invitee.displayName ?: invitee.email, invitee.imageUrl, 20.dp) },
        onRemove = onRemove,
    )
}

/** A menu's anchor showing the current value and a chevron. */
@Composable
fun MtgMenuValue(text: String, modifier: Modifier = Modifier) {
    MtgFieldBox(modifier = modifier) { MenuValueText(text) }
}

@Composable
private fun RowScope.MenuValueText(text: String) {
    Text(text, Modifier.weight(1f), maxLines = 1, style = Type.sans(15.sp, color = Palette.ink))
    IconView(Icon.chevronDown, 13.dp, tint = Palette.tertiary)
}

/** The location menu's anchor: the chosen kind's icon and label. */
@Composable
fun locationTrigger(options: List<Triple<MtgLocation.Kind, String, Icon>>, location: MtgLocation) {
    val chosen = options.firstOrNull { it.first == location.kind } ?: options.first()
    MtgFieldBox {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            IconView(chosen.third, 14.dp, tint = Palette.secondary)
            Text("  " + chosen.second, maxLines = 1, style = Type.sans(15.sp, color = Palette.ink))
        }
        IconView(Icon.chevronDown, 13.dp, tint = Palette.tertiary)
    }
}

/** The video provider menu's anchor. */
@Composable
fun videoProviderTrigger(location: MtgLocation) = MtgMenuValue(MtgLocation.providerLabel(location.videoProvider))

/** Phone-call meetings need the guests' records (for their numbers): resolve them. */
suspend fun mtgLocationAttendeesEffect(location: MtgLocation, attendees: List<MtgInvitee>, store: MeetingsStore) {
    if (location.kind != MtgLocation.Kind.Phone) return
    val missing = attendees.filter { store.records[it.email.lowercase()] == null }
    if (missing.isEmpty()) return
    runCatching { store.resolve(missing.map { MtgAttendee(email = it.email, displayName = it.displayName) }) }
}

/** One calendar color choice: "auto", an app color key, or "custom" for the event's own hex. */
data class MtgSwatch(val key: String, val color: Color, val label: String)
