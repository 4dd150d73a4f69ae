package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.EmptyNote
import kotlinx.coroutines.launch

@Composable
fun ReportAdsTab(ctx: ReportContext) {
  val nav = LocalNav.current
  val report = remember { InsightLoad() }
  val status = remember { InsightLoad() }
  var query by remember { mutableStateOf("") }
  var statusFilter by remember { mutableStateOf("") }
  var termQuery by remember { mutableStateOf("") }
  var pendingResume by remember { mutableStateOf<J?>(null) }
  var mutation by remember { mutableStateOf<Any?>(null) }
  val scope = rememberCoroutineScope()

  val days = ReportPeriod.days(ctx.period)
  // Changing the period or ctx.tick restarts this effect. The status request only starts after the
  // report load returns, because both calls run in the same coroutine.
  LaunchedEffect(days, ctx.tick) {
    report.load(
      "/api/google-ads/report?since=${days.first}&until=${days.second}",
      ttlMs = 5 * 60 * 1000L,
    )
    status.load("/api/google-ads/status")
  }

  val connection = status.json
  // Both flags must be true. Until the status response arrives, connection is null and manage is
  // false, so Resume buttons stay hidden.
  val manage =
    connection?.get("writeEnabled")?.bool == true &&
      connection.get("canManageWrite")?.bool == true

  Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
    if (ctx.scopeQuery.isNotEmpty()) {
      InsightCallout("Ads data comes straight from Google and has no per-person or per-team slice, so these numbers are always account-wide.")
    }

    val body = report.json
    // A report that needs setup or has no account shows the setup card instead of numbers. The
    // server's error text is used when one is sent.
    if (body != null && (body["needsSetup"].bool || body["account"].isNull)) {
      InsightEmptyCard(
        message = body["error"].text ?: "Connect a Google Ads account to see this report.",
        icon = Icon.target,
        caption = "Campaign spend, clicks and the search terms report, next to the people and deals they brought in.",
        action = "Open integrations" to { nav.open("/settings?tab=integrations#google-ads") },
      )
    } else if (body != null) {
      val currency = body["account"]["currencyCode"].text
      val totals = body["totals"]
      // Remembering by currency keeps the same formatter instance across recompositions. A new one
      // is made only when the currency changes.
      val money = remember(currency) { { value: Double -> InsightFormat.money(value, currency) } }
      val campaigns = body["campaigns"].array
      val daily = body["daily"].array
      val terms = body["searchTerms"].array

      val campaignQuery = query.trim().lowercase()
      val visibleCampaigns =
        campaigns
          .filter { campaignQuery.isEmpty() || it["campaignName"].str.lowercase().contains(campaignQuery) }
          .filter { statusFilter.isEmpty() || it["status"].text == statusFilter }
          .sortedByDescending { it["costUsd"].num }
      // Shares are taken against every campaign, not just the visible ones. A campaign costing 30
      // out of 120 reads 25% even while a filter hides the others.
      val campaignCost = campaigns.sumOf { it["costUsd"].num }
      // The sorted set removes duplicate statuses and fixes the menu order. Campaigns with no
      // status add no option.
      val statusOptions = campaigns.mapNotNull { it["status"].text }.toSortedSet().toList()
      val termsQuery = termQuery.trim().lowercase()
      // Search runs over every term; without a search only the first 25 are shown.
      val visibleTerms =
        terms
          .filter {
            termsQuery.isEmpty() ||
              it["searchTerm"].str.lowercase().contains(termsQuery) ||
              it["matchedKeyword"].str.lowercase().contains(termsQuery)
          }
          .take(if (termsQuery.isEmpty()) 25 else 100)
      // Each term's cost is shown as a share of the spend across all terms.
      val totalCost = terms.sumOf { it["costUsd"].num }
      // Null when there are no conversions, which avoids dividing by zero. The Conversions pill
      // then has no per-conversion line. For example, spend 200 with 8 conversions gives 25 each.
      val costPerConversion =
        if (totals["conversions"].num > 0.0) totals["costUsd"].num / totals["conversions"].num else null

      FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        InsightStatPill(InsightPalette.info, "Spend", money(totals["costUsd"].num))
        InsightStatPill(Palette.ink, "Clicks", InsightFormat.count(totals["clicks"].num))
        InsightStatPill(InsightPalette.neutral, "Impressions", InsightFormat.count(totals["impressions"].num))
        InsightStatPill(InsightPalette.success, "Conversions", InsightFormat.count(totals["conversions"].num), costPerConversion?.let { "${money(it)} each" })
      }

      InsightChartCard(
        title = "Spend over time",
        subtitle = "${body["account"]["name"].text ?: body["account"]["customerId"].str}${body["account"]["timeZone"].text?.let { " · $it" } ?: ""}",
      ) {
        // Points are placed by row position. A row with no date gets an empty label but still
        // plots its cost.
        if (daily.isEmpty()) InsightNone("No activity in this period.")
        else InsightAreaChart(daily.mapIndexed { index, row -> InsightPoint(index, row["date"].text?.let(InsightDate::localDay)?.let(InsightFormat::dayMonth) ?: "", row["costUsd"].num) }, InsightPalette.info, height = 220.dp, format = money, label = "Spend")
      }

      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InsightSectionTitle("Campaigns")
        InsightSearchField(query, { query = it }, "Search campaigns...")
        ReportFilterMenu("Status", statusFilter, statusOptions.map { it to InsightFormat.capitalized(it.lowercase()) }) { statusFilter = it }
        InsightTable {
          if (visibleCampaigns.isEmpty()) InsightNone("No campaign matches “$query”.")
          visibleCampaigns.forEachIndexed { index, campaign ->
            if (index > 0) InsightRule()
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
              Text(campaign["campaignName"].str, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
              Row {
                ReportMiniStat("Clicks", InsightFormat.count(campaign["clicks"].num), modifier = Modifier.weight(1f))
                // The share is left out when total campaign cost is zero, so no division by zero
                // happens.
                ReportMiniStat("Cost", money(campaign["costUsd"].num) + if (campaignCost > 0.0) "  ${InsightFormat.share(campaign["costUsd"].num / campaignCost)}" else "", modifier = Modifier.weight(1f))
                ReportMiniStat("Conv.", InsightFormat.count(campaign["conversions"].num), modifier = Modifier.weight(1f))
              }
              if (manage && campaign["status"].text == "PAUSED") {
                TextButton(onClick = { pendingResume = campaign }, enabled = mutation == null) { Text("Resume") }
              }
            }
          }
        }
      }

      // The whole search-terms section is hidden when the report has no terms at all. A search
      // that only filters every term out still shows the section.
      if (terms.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          InsightSectionTitle(
            "Search terms",
            "What people actually typed, and the keyword that let it through",
          )
          InsightSearchField(termQuery, { termQuery = it }, "Search terms and keywords...")
          InsightTable {
            if (visibleTerms.isEmpty()) InsightNone("No search term matches “$termQuery”.")
            visibleTerms.forEachIndexed { index, term ->
              if (index > 0) InsightRule()
              Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(term["searchTerm"].str, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                Text(term["matchedKeyword"].text ?: "-", style = Type.sans(12.sp, color = Palette.secondary))
                Row {
                  ReportMiniStat("Clicks", InsightFormat.count(term["clicks"].num), modifier = Modifier.weight(1f))
                  // The share is left out when total term cost is zero, so no division by zero
                  // happens.
                  ReportMiniStat("Cost", money(term["costUsd"].num) + if (totalCost > 0.0) "  ${InsightFormat.share(term["costUsd"].num / totalCost)}" else "", modifier = Modifier.weight(1f))
                  ReportMiniStat("Conv.", InsightFormat.count(term["conversions"].num), modifier = Modifier.weight(1f))
                }
              }
            }
            // The footer appears only when the unsearched list is cut short.
            if (termQuery.isEmpty() && terms.size > visibleTerms.size) {
              InsightRule(0.dp)
              Text("Showing the top ${visibleTerms.size} of ${terms.size} terms by spend. Search to reach the rest.", modifier = Modifier.padding(12.dp), style = Type.sans(11.sp, color = Palette.tertiary))
            }
          }
        }
      }
    } else if (report.failure != null) EmptyNote("Couldn't load this report", report.failure)
    else {
      InsightKpiSkeleton(listOf("Impressions", "Clicks", "Cost", "Conversions"))
      InsightChartSkeleton("Spend per day", 220.dp)
    }
  }

  // Copying to a local lets the smart cast work. It also keeps the campaign available inside the
  // launched block after onConfirm sets pendingResume back to null.
  val resuming = pendingResume
  if (resuming != null) {
    val name = resuming["campaignName"].str
    ConfirmSheet(
      title = "Resume “$name”?",
      confirmLabel = "Resume",
      body = "This starts spending again against the campaign's daily budget, which Google can exceed by up to double on any single day while averaging over the month. Pausing it again is immediate.",
      onDismiss = { pendingResume = null },
      onConfirm = {
        pendingResume = null
        scope.launch {
          // While mutation is non-null, every Resume button is disabled, so a second confirmation
          // can't start while this reload is running.
          mutation = resuming
          report.load("/api/google-ads/report?since=${days.first}&until=${days.second}", 0L, true)
          mutation = null
        }
      },
    )
  }
}
