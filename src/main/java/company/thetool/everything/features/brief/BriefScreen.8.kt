package company.thetool.everything.features.brief

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.Href
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import java.time.Instant
import kotlinx.coroutines.delay

// The morning brief screen.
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
fun BriefScreen(href: Href) {
    // "Now" ticks once per minute, so status/relative labels update as time passes.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, this starts once and is cancelled when the screen leaves composition, which
    // is what ends the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            // The first refresh comes 60 seconds after entry, not on a clock minute boundary.
            delay(60_000)
            now = Instant.now()
        }
    }
    val store = rememberBriefStore()
    // In-feature back: a drilled-into inbox route is kept here; backing out of it
    // returns to the brief.
    var resume by remember { mutableStateOf<Href?>(null) }
    // Passed down as the MutableState itself so WaitingOnYou can both read and set it; it holds at
    // most one id.
    val openSwipe = remember { mutableStateOf<String?>(null) }

    // A note or edit request opens that channel's inbox; backing out returns to the brief.
    var calNote by remember { mutableStateOf<NoteRequest?>(null) }
    val onNote: (NoteRequest) -> Unit = { req ->
        calNote = req
        resume = Href(InboxRouteIds.NOTES, req)
    }
    var editReq by remember { mutableStateOf<EditRequest?>(null) }
    val onEdit: (EditRequest) -> Unit = { req -> editReq = req; resume = Href(InboxRouteIds.TRACK, req) }

    Box(modifier = Modifier.fillMaxSize().background(Palette.paper)) {
        val r = resume
        // Read into a local so the null check smart-casts; resume is a delegated var.
        if (r != null) {
            Inbox(href = r, onBack = { resume = null })
        } else {
            Column(Modifier.fillMaxSize().padding(top = TopChromeHeight)) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(bottom = 18.dp),
                ) {
                    item { Status(store) }
                    item { Headline(store, onNote, onEdit) }
                    item { YourDay(store, now, onNote, onEdit) }
                    item { WaitingOnYou(store, openSwipe) }
                    item { Footer(store) }
                }
            }
        }
    }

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
