/*
 * Shows the brief as a scrolling list of sections, or replaces the whole list with an inbox route
 * while one is held in resume. Every section reads the same store. A minute clock feeds only
 * YourDay. Headline and YourDay get the note and edit callbacks, which set resume to show Inbox,
 * and Inbox's onBack clears it to bring the list back.
 */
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
@Composable
fun BriefScreen(href: Href) {
    // "Now" ticks once per minute, so status/relative labels update as time passes.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            now = Instant.now()
        }
    }
    val store = rememberBriefStore()
    // In-feature back: a drilled-into inbox route is kept here; backing out of it
    // returns to the brief.
    var resume by remember { mutableStateOf<Href?>(null) }
    // Passed as the state holder itself, not a delegated value, so WaitingOnYou can both read and
    // set it.
    val openSwipe = remember { mutableStateOf<String?>(null) }

    // A note or edit request opens that channel's inbox; backing out returns to the brief.
    var calNote by remember { mutableStateOf<NoteRequest?>(null) }
    // The built route carries the request itself as its payload, so Inbox gets the request with
    // the route.
    val onNote: (NoteRequest) -> Unit = { req ->
        calNote = req
        resume = Href(InboxRouteIds.NOTES, req)
    }
    var editReq by remember { mutableStateOf<EditRequest?>(null) }
    val onEdit: (EditRequest) -> Unit = { req -> editReq = req; resume = Href(InboxRouteIds.TRACK, req) }

    Box(modifier = Modifier.fillMaxSize().background(Palette.paper)) {
        // A local copy is needed because a delegated var cannot be smart-cast to non-null.
        val r = resume
        if (r != null) {
            Inbox(href = r, onBack = { resume = null })
        } else {
            Column(Modifier.fillMaxSize().padding(top = TopChromeHeight)) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(bottom = 18.dp),
                ) {
                    // Items render top to bottom in this order, each as its own lazy item.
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
