/*
 * Builds the tickets list screen as one lazy column whose items depend on the loaded tickets and
 * on the store's state. A null ticket list shows the store's failure item when one is set, and
 * skeleton rows otherwise. An empty list shows the empty-state item, which shares the creating
 * flag with the caller. A non-empty list shows search, then either the store's filtered rows as a
 * pinned table or a no-match item, then an optional show-more item. Tapping a row opens its ticket
 * route, and long-pressing writes the ticket into menuFor for the caller to read.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Eyebrow
import company.thetool.everything.ui.kit.pinnedTable
import company.thetool.everything.ui.kit.PinnedTableScroll
import kotlinx.coroutines.CoroutineScope

// Pull-to-refresh content for the tickets list.
private class TicketsPullRefreshContent(
    private val padding: PaddingValues,
    private val tickets: List<TicketRecord>?,
    private val store: TicketsStore,
    private val tableScroll: PinnedTableScroll,
    private val nav: AppNav,
    private val scope: CoroutineScope,
    private val creating: MutableState<Boolean>,
    private val menuFor: MutableState<TicketRecord?>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The bottom content padding adds 48.dp to the caller's bottom inset, so an inset of 24.dp
        // gives 72.dp below the last item.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding =
                PaddingValues(
                    top = padding.calculateTopPadding(),
                    bottom = padding.calculateBottomPadding() + 48.dp,
                ),
        ) {
        // The title item is emitted in every state, so it always stays at the top above the
        // loading, failure, empty or table items.
        item(key = "title") { Eyebrow("VIDEOREMOS") }
        // Search appears only when at least one ticket is loaded, so a filter that matches nothing
        // still leaves the search field visible to change it.
        if (tickets != null && tickets.isNotEmpty()) {
            item(key = "search") { TicketSearchItem(store)(this) }
        }
        // The checks run in a fixed order: empty list, then loaded list, then failure, then
        // skeleton, so a failure is shown only while tickets is still null.
        if (tickets != null && tickets.isEmpty()) {
            item(key = "empty") { NoTicketsItem(creating)(this) }
        } else if (tickets != null) {
            // Rows come from store.filtered, not from tickets, so an empty result here means a
            // filter excluded everything rather than that no tickets exist.
            val visible = store.filtered
            if (visible.isEmpty()) {
                item(key = "nomatch") { TicketsNoMatch() }
            } else {
                // Each row is keyed by its ticket id, and a pin width of 0.dp leaves no pinned
                // column since the pin slot is empty.
                pinnedTable(
                    rows = visible,
                    key = { it.id },
                    scroll = tableScroll,
                    pinWidth = 0.dp,
                    headerHeight = 36.dp,
                    rowHeight = 56.dp,
                    onTap = { nav.open("/tickets/${it.id}") },
                    onLongPress = { ticket -> menuFor.value = ticket },
                    pin = {},
                    header = { ticketListColumns.forEach { col ->
                        TvHt(
                            text = col.label?.uppercase().orEmpty(),
                            opacity = .45f, weight = FontWeight.Black, size = 10.sp,
                            ls = 1.5.sp, mono = false,
                            color = TvPalette.ink,
                            modifier = Modifier
                                .width(col.width)
                                .padding(horizontal = 14.dp),
                        )
                    } },
                    cells = { row -> ticketListColumns.forEach { col ->
                        val idStyle = GoogleSans
                        // idStyle is GoogleSans, so the id cell is monospaced only when GoogleSans
                        // is the same value as V2Mono.
                        val isMono = idStyle == V2Mono
                        // Each cell box uses its column's width and 14.dp horizontal padding, the
                        // same as the header, so header labels line up with cell content.
                        Box(modifier = Modifier.width(col.width).padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
                            // A column key with no branch leaves the box empty, but it still takes
                            // up the column's width, so later cells stay aligned.
                            when (col.key) {
                                "id" -> TvHt("#${row.ticketNumber}", 0.5f, FontWeight.Black, 12.sp, 1.sp, isMono)
                                "subject" -> TvHt(
                                    text = row.subject,
                                    opacity = 1f,
                                    weight = FontWeight.SemiBold,
                                    size = 17.sp,
                                    ls = (-0.3).sp,
                                    mono = false,
                                    color = TvPalette.ink,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                "requester" -> TvHt(row.requester?.name ?: "—", 0.55f, FontWeight.SemiBold, 13.sp, (-0.2).sp, true)
                                "status" -> V2StatusEmphasisDrop(
                                    status = store.stage(row.stage)?.label ?: row.stage,
                                    tone = ticketsStatusTone(row.stage),
                                    fontSize = 13f,
                                )
                                "priority" -> TvHt(
                                    text = ticketsPriorityLabel(ticketsFromWire(row.priority)),
                                    opacity = .6f, weight = FontWeight.Black, size = 11.sp, ls = 1.sp, mono = true,
                                    color = when (ticketsFromWire(row.priority)) {
                                        // Priority colour is matched on the meta values for
                                        // "urgent" and "high"; urgent uses the danger colour and
                                        // every other priority uses ink.
                                        TicketPriority.meta("urgent") -> TvPalette.danger; TicketPriority.meta("high") -> TvPalette.ink
                                        else -> TvPalette.ink
                                    },
                                )
                                "branch" -> TvHt(row.company?.name ?: "—", 0.55f, FontWeight.Bold, 12.sp, (-0.2).sp, true)
                                "created" -> TvHt(SupportFormat.format(row.createdAt, "d MMM").orEmpty(), 0.45f, FontWeight.Bold, 11.sp, 0.5.sp, true)
                                else -> {}
                            }
                        }
                    } },
                )
            }
            // Show-more depends only on store.canShowMore, so it can appear under the no-match
            // item as well as under the table.
            if (store.canShowMore) {
                item(key = "more") {
                    ShowMoreItem(tickets, store, scope)(this)
                }
            }
        } else if (store.failure != null) {
            item(key = "fail") { FailureItem(store)(this) }
        } else {
            item(key = "skel") { TicketsSkeletonRows() }
        }
        }
    }
}
