/*
 * Shows the website screen, with an analytics tab and a visitors tab. The starting tab comes from
 * the argument, then the saved "page-tab:website-visitors" preference, then "analytics".
 * Pull-to-refresh increments a tick, and the sections use that tick as the key of their load
 * effects. The analytics section loads 30-day figures and draws engagement and referrer bars. The
 * visitors section reads WebsiteVisitorsModel and shows a skeleton, an error, or the intent
 * ranking followed by recent visitors.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** Website: the tracking analytics and the visitors, one tab at a time. */
@Composable
fun WebsiteVisitorsScreen(tab: String?) {
    val nav = LocalNav.current
    val current = remember {
        // A failing preference read falls back to "analytics". The value is remembered without a
        // key, so a later change to the tab argument does not change the current tab.
        mutableStateOf(tab ?: runCatching { EverythingApp.prefs.getString("page-tab:website-visitors", null) }.getOrNull() ?: "analytics")
    }
    // Starts at 0, and each refresh adds 1.
    val reloadTick = remember { mutableIntStateOf(0) }
    InsightPage(title = "Website", onRefresh = { reloadTick.intValue += 1 }) {
        // The whole body is one lazy item that gets the navigator, the current tab and the tick.
        item(key = "website") { gutterItem(nav, current, reloadTick)(this) }
    }
}

/** Site analytics for the last 30 days against the 30 before: the engagement figures. */
@Composable
fun WebsiteAnalyticsSection(tick: Int) {
    val load = remember { InsightLoad() }
    // The first load, at tick 0, is not forced, and every refresh after it is. The window is
    // always 30 days.
    LaunchedEffect(tick) { load.load("/api/website-tracking/analytics?days=30", force = tick > 0) }
    ReportLoaded(load, {}) { d ->
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The previous period is passed along so that changes can be shown against it.
            EngagementSection(d["current"], d["previous"])(this)
            WebsiteReferrers(d["referrers"].array)
        }
    }
}

/** Where the period's visitors came from: each referring host, its logo, and its visitors as a bar against the busiest host's. */
@Composable
private fun WebsiteReferrers(rows: List<J>) {
    // maxOf throws on an empty list, so this return must stay before it.
    if (rows.isEmpty()) return
    // The largest referrer value, passed to every bar with its row and index.
    val max = rows.maxOf { it["value"].num }
    Text("TOP REFERRERS", style = Type.sans(11.sp, FontWeight.SemiBold, Palette.secondary).copy(letterSpacing = 0.8.sp))
    InsightTable {
        rows.forEachIndexed { i, r ->
            if (i > 0) InsightRule()
            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                HostLogo(r["host"].str)()
                Text(r["host"].str, Modifier.width(120.dp), maxLines = 1, style = Type.sans(13.sp, color = Palette.ink))
                BoxWithConstraints(Modifier.weight(1f).height(16.dp)) { with(HorizontalBarContent(r, max, i)) { Content() } }
                Text(InsightFormat.count(r["value"].num), style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
            }
        }
    }
}

/** The visitors showing intent (with the people likely behind anonymous visits), then every recent visitor. */
@Composable
fun WebsiteVisitorsSection(tick: Int) {
    val nav = LocalNav.current
    val model = remember { WebsiteVisitorsModel() }
    // Loads again each time the tick changes.
    LaunchedEffect(tick) { model.load() }
    when {
        // The error shows only when nothing has loaded. A failure while visitors are already held
        // keeps showing the lists.
        !model.loaded -> InsightTableSkeleton(6)
        model.failure != null && model.visitors.isEmpty() -> EmptyNote("Couldn't load visitors", model.failure)
        else -> Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            InsightSectionTitle("High intent", "Ranked by recent activity")
            if (model.intent.isEmpty()) InsightEmptyCard("No visitor shows intent yet.")
            else InsightTable {
                // Each intent entry pairs a visitor with its score.
                model.intent.forEachIndexed { i, (v, score) ->
                    if (i > 0) InsightRule()
                    // The name comes from the contact, then the resolved company, then the
                    // resolved organisation name. An empty result shows as "Unknown visitor".
                    val who = v["contact"].one["name"].text ?: v["resolved_company"].one["name"].text ?: v["resolved_org_name"].str
                    Column(
                        Modifier.fillMaxWidth().tap {
                            // A tap opens the person when there is a contact id, otherwise the
                            // company when there is a resolved company id, and otherwise does
                            // nothing.
                            v["contact_id"].text?.let { nav.open("/people/$it") }
                                ?: v["resolved_company_id"].text?.let { nav.open("/companies/$it") }
                        }.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(who.ifEmpty { "Unknown visitor" }, modifier = Modifier.weight(1f), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                            // The score is truncated, so 72.9 shows as 72, and its colour comes
                            // from the same score.
                            Text("${score.toInt()}", style = Type.sans(13.sp, FontWeight.SemiBold, InsightPalette.attain(score)))
                        }
                        Text(v["last_landing_path"].str, style = Type.sans(12.sp, color = Palette.secondary))
                        // Likely people are looked up by resolved company id. A visitor with none
                        // adds no lines.
                        model.likely[v["resolved_company_id"].str].orEmpty().forEach { p ->
                            Text("Likely ${p.name} · ${p.reason}", style = Type.sans(12.sp, color = Palette.tertiary))
                        }
                    }
                }
            }
            InsightSectionTitle("Recent visitors", "${model.visitors.size} shown")
            if (model.visitors.isEmpty()) InsightEmptyCard("No visitors recorded yet.")
            else InsightTable {
                model.visitors.forEachIndexed { i, v ->
                    if (i > 0) InsightRule()
                    val contact = v["contact"].one
                    // The linked company is used when present, otherwise the resolved company.
                    val company = v["company"].one.takeIf { it.exists } ?: v["resolved_company"].one
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A known contact shows an avatar, and anyone else shows a company logo.
                        if (contact.exists) Avatar(contact["name"].text, contact["image_url"].text, size = 28.dp)
                        else InsightCompanyLogo(company["name"].text ?: v["resolved_org_name"].text, company["domain"].text, company["logo_url"].text, 28.dp)
                        Column(Modifier.weight(1f)) {
                            // The name falls back from contact to company to organisation, and
                            // then to "Anonymous".
                            Text(
                                contact["name"].text ?: company["name"].text ?: v["resolved_org_name"].text ?: "Anonymous",
                                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                            )
                            Text(
                                "${InsightFormat.count(v["session_count"].num)} sessions · ${InsightFormat.count(v["page_view_count"].num)} pages",
                                style = Type.sans(12.sp, color = Palette.secondary),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One site figure with its change against the previous period; [invertTone] marks a fall as good. */
@Composable
fun WebsiteKpi(label: String, value: String, change: Double?, invertTone: Boolean = false) {
    // A null change shows no change badge. invertTone is passed on as lowerIsBetter.
    InsightKpiTile(label, value) { if (change != null) InsightChange(change, lowerIsBetter = invertTone) }
}
