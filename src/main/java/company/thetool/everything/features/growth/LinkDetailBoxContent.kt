/*
 * Renders the link detail view as one scrolling column with three states: skeleton cards while
 * loading, an empty note when the stats or the link are missing, and otherwise the full report.
 * The report shows a header, four total tiles, a daily clicks chart, breakdown lists, the people
 * who clicked and recent clicks. `stats`, `loaded` and `days` are state holders owned by the
 * caller. Only `days` is passed on to a control that can change it.
 */
package company.thetool.everything.features.growth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportFormat
import company.thetool.everything.features.support.SupportLineChart
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelCardList
import company.thetool.everything.ui.kit.SkelCardStyle
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.webCard
import kotlin.math.round

/**
 * `stats`, `loaded` and `days` are state objects, so reading their values inside `invoke` makes
 * this content recompose when the caller updates them.
 */
internal class LinkDetailBoxContent(
    private val padding: PaddingValues,
    private val link: LinkItem?,
    private val context: Context,
    private val nav: AppNav,
    private val stats: MutableState<SJ?>,
    private val loaded: MutableState<Boolean>,
    private val days: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // The caller's padding is applied first, and the gutter and top and bottom spacing are
        // added inside it.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(padding)
                .padding(horizontal = Metrics.gutter).padding(top = 8.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            val sj = stats.value
            // `loaded` is checked before `stats`, so a null `stats` value during loading shows
            // skeletons instead of "Link not found".
            when {
                !loaded.value -> SkelCardList(rows = 4, lead = SkelLead.Tile(36.dp), 2, style = SkelCardStyle.Outline)
                sj == null || link == null -> EmptyNote("Link not found",
                    "It was removed or you don't have access to it.")
                else -> {
                    LinkHeader(link) { LinkItem.copy(context, link.shortUrl) }
                    val t = sj["totals"]
                    GrowthGrid(listOf({ TotalClicksTile(t) }, { UniqueVisitorsTile(t) }, { CountriesTile(t) }, { KnownPeopleTile(t) }))
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        GrowthSectionTitle("Clicks") { DaysSegmented(days)(this) }
                        val daily = sj["daily"].array
                        Column(Modifier.webCard(16.dp)) {
                            // Each daily entry yields one label and one point. An unparseable date
                            // becomes an empty label and a missing clicks value plots as 0, so the
                            // labels and the series always have the same length.
                            SupportLineChart(
                                labels = daily.map { SupportFormat.format(it["date"].text, "MMM d") ?: "" },
                                series = listOf(Palette.accent to daily.map { it["clicks"].double ?: 0.0 }),
                                modifier = Modifier.fillMaxWidth().height(130.dp),
                                yLabel = { SupportFormat.grouped(round(it)) },
                            )
                        }
                    }
                    // A missing clicks total falls back to 0, and that same number is passed to
                    // every breakdown.
                    val totalClicks = t["clicks"].int ?: 0
                    Breakdown("Sources", sj["sources"], totalClicks, useKeyLabels = true)
                    Breakdown("Referrers", sj["referrers"], totalClicks,
                        emptyText = "No referrer sent. Most apps strip it, so Sources reads the app instead.")
                    Breakdown("Devices", sj["devices"], totalClicks)
                    Breakdown("Browsers", sj["browsers"], totalClicks)
                    // Countries is the only breakdown hidden when its array is empty. The others
                    // are always drawn.
                    if (sj["countries"].array.isNotEmpty())
                        Breakdown("Countries", sj["countries"], totalClicks)
                    // The path of a tapped clicker goes straight to `nav.open`.
                    WhoClicked(sj["clickers"].array) { path -> nav.open(path) }
                    Recent(sj["recent"].array, link)
                }
            }
        }
    }
}
