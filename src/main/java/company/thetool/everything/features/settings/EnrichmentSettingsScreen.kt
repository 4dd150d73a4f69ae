/*
 * Shows the Enrichment settings page from several independent loads: the saved prefs, the member
 * limits, the usage scope options and the usage series for the chosen scope. Prefs edits go
 * through the two prefs sections with the shared saving flag, member limits are filtered and
 * sorted here before LimitsSectionContent draws them, and the usage picker writes who, which
 * refetches the chart data.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/** The Enrichment tab: whether numbers are looked up on their own, which numbers to find, each member's limits, and
 *  the numbers enriched and verified by the whole workspace, a team or a member. */
@Composable
fun EnrichmentSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    // Stays null until the first load finishes; the phone section shows loading and draws no cards
    // until then.
    val settings = remember { mutableStateOf<EnrichmentPrefs?>(null) }
    val saving = remember { mutableStateOf(false) }
    val members = remember { mutableStateOf<List<MemberLimit>>(emptyList()) }
    val search = remember { mutableStateOf("") }
    val filters = remember { mutableStateOf<Set<String>>(emptySet()) }
    val filtering = remember { mutableStateOf(false) }
    val ascending = remember { mutableStateOf(true) }
    val scopeOptions = remember { mutableStateOf<List<PickerOption>>(emptyList()) }
    val who = remember { mutableStateOf("all") }
    val picking = remember { mutableStateOf(false) }
    val usage = remember { mutableStateOf<SJ?>(null) }
    val loadingUsage = remember { mutableStateOf(true) }
    // Refetches the member list into members; handed to LimitsSectionContent for use after limit
    // changes.
    val reload: () -> Unit = { scope.launch { usageMembersLoadBlock(members) } }
    // A null result from tryGet is passed on as SJ.NULL, so EnrichmentPrefs.from always receives a
    // node.
    LaunchedEffect(Unit) { settings.value = EnrichmentPrefs.from(SettingsHTTP.tryGet("/api/enrichment/settings") ?: SJ.NULL) }
    // Separate effects let the three initial loads run side by side, none waiting on another.
    LaunchedEffect(Unit) { usageMembersLoadBlock(members) }
    LaunchedEffect(Unit) { loadUsageOptions(this, scopeOptions) }
    // Keyed on who, so picking another scope cancels any fetch in flight and starts a new one.
    LaunchedEffect(who.value) {
        loadingUsage.value = true
        // The scope query is the picked option's id, "all" until one is chosen.
        usage.value = SettingsHTTP.tryGet("/api/usage?scope=${who.value}")
        loadingUsage.value = false
    }

    val prefs = settings.value
    SettingsPage("Enrichment", anchor) {
        SettingsSection("Phone enrichment", loading = prefs == null) {
            if (prefs != null) {
                SettingsCard { EnrichmentAutoEnrichSection(prefs, scope, saving, settings) }
                SettingsCard { EnrichmentNumberScopeSection(prefs, scope, saving, settings) }
            }
        }
        SettingsSection("Member limits", "Numbers each member may enrich a week and a month; a locked member enriches none.", anchor = "limits") {
            // The search is trimmed and lowercased, and matches any part of the name or email.
            val q = search.value.trim().lowercase()
            // Filters are OR-ed: with {"locked", "limited"} a member who is locked or has a weekly
            // limit of 10 stays. Any other filter keeps members with neither limit set. Sorting is
            // by lowercase name, reversed when descending.
            val visible = members.value.filter { m ->
                (q.isEmpty() || q in m.name.lowercase() || q in m.email.orEmpty().lowercase()) &&
                    (filters.value.isEmpty() || filters.value.any { f ->
                        when (f) {
                            "locked" -> m.locked
                            "limited" -> m.weeklyLimit != null || m.monthlyLimit != null
                            else -> m.weeklyLimit == null && m.monthlyLimit == null
                        }
                    })
            }.sortedBy { it.name.lowercase() }.let { if (ascending.value) it else it.reversed() }
            // Both the filtered list and the full list are passed, and the setter replaces the
            // full list, so an edit is never lost to the filter.
            LimitsSectionContent(search, filters, filtering, visible, members.value, ascending, { members.value = it }, scope, reload)
        }
        SettingsSection("Usage", "Numbers enriched and verified each day over the last two weeks.", anchor = "usage") {
            // Falls back to an "Everyone" option while options are still loading or when who
            // matches none of them.
            val current = scopeOptions.value.firstOrNull { it.id == who.value } ?: PickerOption("all", "Everyone")
            Box {
                Row(Modifier.tap { picking.value = true }, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    UsageAvatar(current, who)
                    Text(current.label, style = Type.sans(14.sp, color = Palette.ink))
                }
                // Choosing an option sets who, which restarts the usage effect above, and closes
                // the picker.
                GlassPicker(
                    open = picking.value, onClose = { picking.value = false }, options = scopeOptions.value,
                    selected = setOf(who.value), onSelect = { who.value = it.id; picking.value = false },
                )
            }
            // Empty while usage is null, so both legend totals read 0.
            val series = usage.value?.get("series")?.array.orEmpty()
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The index i picks each legend dot's colour: 0 for enrich, 1 for verify.
                listOf("enrich" to "Enriched", "verify" to "Verified").forEachIndexed { i, (key, label) ->
                    Box(Modifier.size(8.dp).background(ChartPalette.color(i), CircleShape))
                    // Days missing the key count as 0; enrich values 3 and 5 give "Enriched 8".
                    Text("$label ${series.sumOf { it[key].int ?: 0 }}", style = Type.sans(13.sp, color = Palette.secondary))
                }
            }
            UsageChart(loadingUsage, usage)
        }
    }
}
