/*
 * Builds the deals filter sheet and the helpers for searching and pricing deals. The sheet reads
 * and writes filter properties on a shared DealsStore, so each chip group takes effect as soon as
 * it changes the store. FilterGroup lays out a label above a wrapping row of QuickChip controls.
 * The search and money helpers are pure functions over a Deal or a cent amount.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * An entry in the deals list: either a header for a stage, carrying that stage's total in cents,
 * or the row for a single deal.
 */
private sealed class DealsListItem {
    data class StageHeader(val stage: DealStage, val totalCents: Long) : DealsListItem()
    data class Row(val deal: Deal) : DealsListItem()
}

private fun dealMatchesSearch(deal: Deal, query: String): Boolean {
    // The query is trimmed and lowercased so that case and surrounding spaces don't affect
    // matching, and a blank query matches every deal.
    val q = query.trim().lowercase()
    if (q.isEmpty()) return true
    // Null fields are dropped and the rest are joined with spaces into one lowercase string, so a
    // term can match inside any field.
    val haystack = listOfNotNull(
        deal.name, deal.company, deal.contactName, deal.contactEmail,
        deal.summary, deal.description, deal.tags
    ).joinToString(" ").lowercase()
    // Every whitespace-separated term must occur as a substring, in any order. For example, "acme
    // jo" matches a deal whose company is "Acme" and whose contact is "John".
    return q.split(Regex("\\s+")).all { it in haystack }
}

private val dollarFormatter: NumberFormat = NumberFormat.getCurrencyInstance(Locale.US)

private fun formatDollars(cents: Long): String {
    // Integer division drops the cents without rounding, so 12399 cents becomes 123 dollars.
    val whole = cents / 100
    // The formatter adds grouping commas. Its currency symbol is stripped and one "$" is put in
    // front, so 123456 cents shows as "$1,234".
    return dollarFormatter.format(whole)
        .replace("\$", "")
        .let { "\$$it" }
}

/**
 * Keeps the cents to two places, so 12345 cents becomes "$123.45".
 */
private fun formatDollarsPrecise(cents: Long): String =
    "\$" + "%.2f".format(cents / 100.0)

private fun formatCompactDollars(cents: Long): String {
    val value = cents / 100.0
    // Thresholds are checked on the absolute value, so negative amounts get a suffix too.
    val abs = kotlin.math.abs(value)
    return when {
        // For example, 250000000 cents is 2,500,000 dollars and shows as "$2.5M". Amounts under
        // 1,000 dollars fall through to whole-dollar formatting.
        abs >= 1_000_000 -> "\$${formatTrimmed(value / 1_000_000.0)}M"
        abs >= 1_000 -> "\$${formatTrimmed(value / 1_000.0)}K"
        else -> formatDollars(cents)
    }
}

private fun formatTrimmed(value: Double): String {
    // Rounds to one decimal place. For example, 2.46 becomes 24.6, which rounds to 25 and then
    // becomes 2.5.
    val rounded = (value * 10).roundToInt() / 10.0
    // A trailing ".0" is dropped, so 2.0 prints as "2" and never as "2.0".
    return if (rounded % 1.0 == 0.0) rounded.toInt().toString()
    else rounded.toString()
}

/** Filter sheet for the deals list. */
@Composable
fun DealsFilterSheet(store: DealsStore, onDismiss: () -> Unit) {
    StandardSheet(onDismiss = onDismiss) {
        SheetHeader(title = "Filters", onClose = onDismiss)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(Metrics.gutter),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            FilterGroup(label = "Stage") { StageQuickFilter(store) }
            FilterGroup(label = "Priority") { PriorityQuickFilter(store) }
            FilterGroup(label = "Last Activity") { ActivityQuickFilter(store) }
            FilterGroup(label = "Sort") { SortQuickFilter(store) }
            // The clear button appears only while the store reports active filters. It resets
            // stage, priority and activity but leaves the sort choice unchanged.
            if (store.hasFilters) {
                OatButton(
                    "Clear filters", Icon.x,
                    onClick = {
                        store.stageFilter = emptySet()
                        store.priorityFilter = emptySet()
                        store.activityFilter = null
                    },
                )
            }
        }
    }
}

@Composable
private fun FilterGroup(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DealCardLabel(label)
        // FlowRow wraps chips onto new lines when they don't fit, keeping 8dp gaps in both
        // directions.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { content() }
    }
}

// Capsule-shaped selectable chip; the optional dot shows the given stage's colour.
@Composable
internal fun QuickChip(label: String, selected: Boolean, dot: String? = null, onClick: () -> Unit) {
    val shape = capsule
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .height(34.dp)
            .clip(shape)
            .background(if (selected) Palette.accent.copy(alpha = 0.35f) else Palette.searchFill)
            .border(1.dp, if (selected) Palette.accent else Palette.searchBorder, shape)
            .tap(onClick = { Haptic.selection(); onClick() })
            .padding(horizontal = 12.dp),
    ) {
        if (dot != null) DealStageDot(color = dot, size = 8.dp)
        Text(label, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
    }
}
