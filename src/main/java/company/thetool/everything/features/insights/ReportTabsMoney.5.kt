package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.time.Instant

// ── revenue ──────────────────────────────────────────────────────────
// KPIs, health, MRR by product and the recent payments list.

@Composable
fun ReportRevenueTab(ctx: ReportContext) {
    val load = androidx.compose.runtime.remember { InsightLoad() }
    var query by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    // "" = all. The status choices are the ones that occur in the payments.
    var status by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    // Recent payments sort: "date" (newest first, the default), "amount" (highest
    // first) or "status". Count is automatic — see `limit` below.
    var sort by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("date") }
    // Keyed on ctx.tick, so each tick change fetches the report again.
    androidx.compose.runtime.LaunchedEffect(ctx.tick) { load.load("/api/reports/revenue") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (ctx.scopeQuery.isNotEmpty()) InsightCallout(
            "Revenue comes from Stripe subscriptions and payments, which are not attributed to a person or team, so these numbers are always workspace-wide.",
        )
        ReportLoaded(load, {}) { d ->
            val kpis = d["kpis"]
            val mrr = d["mrr_by_product"].array
            val payments = d["recent_payments"].array
            // An empty query after trimming matches everything. Amounts are matched both as the
            // raw string and as formatted currency.
            val q = query.trim().lowercase()
            // Matching runs over the whole set: filter and sort first, then cap.
            val matched = payments
                .filter { q.isEmpty() || it["status"].str.lowercase().contains(q) || it["amount"].string.orEmpty().contains(q) || InsightFormat.currency(it["amount"].num).lowercase().contains(q) }
                .filter { status.isEmpty() || it["status"].text == status }
            // Show more results while searching; 10 stays the default for the broad view.
            val limit = if (q.isEmpty()) 10 else 50
            // Payments without paid_at fall back to created_at, then to the epoch, so undated rows
            // sink to the end of the newest-first order. The cap applies after sorting.
            val shown = when (sort) {
                "amount" -> matched.sortedByDescending { it["amount"].num }
                "status" -> matched.sortedBy { it["status"].text }
                else -> matched.sortedByDescending { it["paid_at"].date ?: it["created_at"].date ?: Instant.EPOCH }
            }.take(limit)
            // Status choices come from all payments, not the matched ones, so the picked status
            // stays listed while filtering. The sorted set drops duplicates and orders the choices
            // alphabetically.
            val statuses = payments.mapNotNull { it["status"].text }.toSortedSet().toList()
            val ok = InsightPalette.success
            // An empty list gives the panel a null body.
            val panels = listOf(
                ReportPanel("revenue:kpis")              { revenueKpis(kpis, ok) },
                ReportPanel("revenue:health")            { revenueHealth(d, kpis, ok) },
                ReportPanel("revenue:mrr_by_product", body = if (mrr.isEmpty()) null else ({ mrrByProduct(mrr, ok) })),
                ReportPanel("revenue:recent_payments", body = if (payments.isEmpty()) null else ({ recentPayments(query, statuses, status, sort, shown) })),
            )
            ReportPanels("revenue", panels, mapOf(
                "revenue:mrr_by_product" to ReportChartData.category(mrr.map { Triple<String?, String, Double?>(null, it["name"].str, it["mrr"].num) }, "currency", "MRR"),
            ))
        }
    }
}

/**
 * A null or unlisted status falls back to the baseline colour.
 */
@Composable
fun paymentColor(s: String?): Long = when (s.orEmpty()) {
    "paid", "succeeded" -> InsightPalette.success
    "pending", "processing" -> InsightPalette.warning
    "failed", "refunded", "canceled" -> InsightPalette.negative
    else -> InsightPalette.baseline
}
