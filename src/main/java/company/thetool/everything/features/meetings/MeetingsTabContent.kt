/*
 * Renders the meetings tab as one lazy column driven by state objects the caller owns and passes
 * in. Each composition reads links, error, search and bookings. From those it shows one of three
 * things: an error note, a loading state, or a filtered and sorted list. That list goes to
 * MeetingsResults together with the states it may change. Because these reads happen inside
 * composition, writing any of those states re-runs this content.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.EmptyNote
import kotlinx.coroutines.CoroutineScope

internal class MeetingsTabContent(
    private val bottom: Dp,
    private val store: MeetingsStore,
    private val scope: CoroutineScope,
    private val configOpen: MutableState<Boolean>,
    private val links: MutableState<List<MtgBookingLink>?>,
    private val search: MutableState<String>,
    private val bookings: MutableState<String>,
    private val openRow: MutableState<String?>,
    private val editing: MutableState<MtgBookingLink?>,
    private val error: MutableState<String?>,
    private val base: MutableState<Pair<String, String>?>,
) {

    @Composable
    operator fun invoke(pullRefresh: BoxScope) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 24.dp + bottom),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item { MeetingsConfigHeader(store, configOpen) }
            item { SectionEyebrow("MEETING TYPES") }
            val ls = links.value
            val ex = error.value
            when {
                // The error branch must come before the plain null check; otherwise a failed load
                // would show the loading state forever.
                ls == null && ex != null -> item {
                    EmptyNote("Couldn't load meeting types.", ex)
                }
                ls == null -> item { LoadingState() }
                // An empty list adds no rows.
                ls.isNotEmpty() -> {
                    // The query is trimmed and lowercased, so "  Demo " matches "demo".
                    val q = search.value.trim().lowercase()
                    // Name, display name, slug and title template are joined with spaces and
                    // searched as one string, with missing fields treated as empty. Results are
                    // sorted by booked count, highest first, and ties keep their loaded order.
                    val filtered = ls.filter { l ->
                        val n = l.bookedCount ?: 0
                        // "booked" keeps counts above zero and "unbooked" keeps exactly zero; any
                        // other value keeps every link.
                        when (bookings.value) { "booked" -> n > 0; "unbooked" -> n == 0; else -> true } &&
                            (q.isEmpty() || listOf(l.name, l.displayName ?: "", l.effectiveSlug,
                                l.meetingTitleTemplate ?: "").joinToString(" ").lowercase().contains(q))
                    }.sortedByDescending { l -> l.bookedCount ?: 0 }
                    item {
                        // Both the filtered list and the full loaded list are passed.
                        MeetingsResults(filtered, ls, search, bookings, openRow, scope, editing, links, error, base)
                    }
                }
            }
        }
    }
}
