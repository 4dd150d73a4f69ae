/*
 * Renders a team activity screen that loads a member list, lets the user pick one teammate and
 * then loads and shows that teammate's activity for a chosen period. TeamActivityScreen holds the
 * selected id and the period key and passes them down. TeammatePicker turns member JSON into
 * picker options and reports the chosen id back up. TeamMemberDetail loads a per-user endpoint
 * keyed on user id and period, and shows an error note or a skeleton until data arrives. After
 * that it shows a header, KPI tiles, a chart and two searchable lists that MemberTimeline and
 * MemberPages filter and cap at 12 rows each.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.webCard

@Composable
fun TeamActivityScreen(initialUserId: String?) {
    // The load holder is remembered once for the life of the screen, so recomposition reuses it
    // and reads its json, ok and failure values again each time.
    val load = remember { InsightLoad() }
    // Seeded from initialUserId only on first composition; a later change to that parameter is
    // ignored by this remember. Null means nothing has been picked, which falls back to the first
    // member below.
    var selectedId by remember { mutableStateOf(initialUserId) }
    // Holds a period key rather than a label; the label is looked up in TeamActivityPeriods.all
    // when it is passed to the detail.
    var period by remember { mutableStateOf("this_month") }

    // Keyed on Unit, so the member list is requested once when the screen enters composition and
    // not on every recomposition; later reloads go through onRefresh.
    LaunchedEffect(Unit) { load.load("/api/workspace/member-activity") }

    val json = load.json
    // A missing json or a missing "members" array both give an empty list, which disables the
    // picker and leaves no teammate to show.
    val members = json?.get("members")?.array.orEmpty()
    // Falls back to the first member's id when nothing is selected; for example, with members a
    // and b and selectedId null, teammate is "a".
    val teammate = selectedId ?: members.firstOrNull()?.get("id")?.text
    // If the chosen id is not in the list, selected is null, so the picker shows its placeholder
    // and no detail is rendered.
    val selected = members.firstOrNull { it["id"].text == teammate }

    // Refresh invalidates the cache entry for the list path first and then calls load with force =
    // true, in that order, so the reload is not served from the entry just dropped.
    InsightPage(
        title = "Team activity",
        onRefresh = { InsightCache.invalidate("/api/workspace/member-activity"); load.load("/api/workspace/member-activity", force = true) },
    ) {
        // The whole screen body is a single keyed item inside the page's list.
        item(key = "body") {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                when {
                    // The error note needs both a failed load and a failure message; while the
                    // load is still running, the else branch runs with an empty list and shows a
                    // disabled picker.
                    !load.ok && load.failure != null -> EmptyNote("Couldn't load team activity", load.failure)
                    else -> {
                        // Picking a teammate also resets the period to "this_month", so the new
                        // teammate opens at the default period instead of keeping the previous
                        // one.
                        TeammatePicker(members, selected, members.isNotEmpty()) { selectedId = it; period = "this_month" }
                        val userId = selected?.get("id")?.text
                        // The detail is composed only when the selected member has a readable id.
                        if (userId != null) {
                            // The label argument falls back to the raw key when the key is not in
                            // TeamActivityPeriods.all; for example, an unknown key "custom" is
                            // passed as "custom".
                            TeamMemberDetail(
                                userId,
                                period,
                                { period = it },
                                TeamActivityPeriods.all.firstOrNull { it.first == period }?.second ?: period,
                            )
                        }
                    }
                }
            }
        }
    }
}

// ─── Teammate picker ────────────────────────────────────────────────────────

@Composable
fun TeammatePicker(
    members: List<J>,
    selected: J?,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Each member becomes an option whose value is its id. The label falls back from name to email
    // and then to "?".
    val options = members.map { m ->
        val role = m["role"].text?.let { InsightFormat.capitalized(it) }
        // A member without lastActive reads "No activity yet". The subtitle joins the non-null
        // parts with " · ", so a member with no role gets just the activity text.
        val active = m["lastActive"].date?.let { "Active ${InsightFormat.relative(it)}" } ?: "No activity yet"
        PickerOption(
            value = m["id"].str,
            label = m["name"].text ?: m["email"].text ?: "?",
            avatar = m["avatar"].text,
            showAvatar = true,
            subtitle = listOfNotNull(role, active).joinToString(" · "),
        )
    }
    // The trigger row is a composable lambda, so the same row can be handed to InsightPicker or
    // invoked directly when the picker is disabled.
    val trigger = @Composable {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(capsule)
                .background(InsightPalette.white)
                .border(1.dp, Palette.hairline, capsule)
                .padding(start = 7.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The avatar falls back to the email when the name is missing, while the title text
            // uses the name field's str value.
            if (selected != null) {
                Avatar(selected["name"].text ?: selected["email"].text, selected["avatar"].text, 28.dp)
                Text(
                    selected["name"].str,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    style = Type.sans(15.sp, FontWeight.Medium, Palette.ink),
                )
            } else {
                // The placeholder circle has the same 28dp size as the avatar, so the row layout
                // does not shift when a teammate gets selected.
                Box(
                    modifier = Modifier.size(28.dp).clip(CircleShape).background(InsightPalette.muted),
                    contentAlignment = Alignment.Center,
                ) { IconView(Icon.users, size = 15.dp, tint = Palette.secondary) }
                Text(
                    "Select teammate...",
                    modifier = Modifier.weight(1f),
                    style = Type.sans(15.sp, color = Palette.secondary),
                )
            }
            // The up and down chevrons are stacked and dimmed to 60% opacity.
            Column(modifier = Modifier.alpha(0.6f)) {
                IconView(Icon.chevronUp, size = 10.dp, tint = Palette.ink)
                IconView(Icon.chevronDown, size = 10.dp, tint = Palette.ink)
            }
        }
    }

    // When disabled the trigger is shown on its own, without opening a picker.
    if (enabled) {
        // The picker's value is the selected member's id, and onSelect receives the id of the
        // chosen option.
        InsightPicker(
            options = options,
            value = selected?.get("id")?.text,
            onValue = onSelect,
            noun = "teammate",
            searchable = true,
            trigger = trigger,
        )
    } else {
        trigger()
    }
}

// ─── Teammate detail ────────────────────────────────────────────────────────

@Composable
fun TeamMemberDetail(
    userId: String,
    period: String,
    onPeriod: (String) -> Unit,
    periodLabel: String,
) {
    // Remembered with userId as the key, so switching teammate creates a fresh load and the
    // previous teammate's data is not shown while the new one loads. A period change reuses the
    // same load.
    val detail = remember(userId) { InsightLoad() }
    // The two search queries are not keyed, so they survive changes of teammate and period.
    var timelineQuery by remember { mutableStateOf("") }
    var pagesQuery by remember { mutableStateOf("") }

    // Keyed on user id and period, so the request runs again when either changes. The user id is
    // baked into the path when the effect starts.
    LaunchedEffect(userId, period) {
        // The period key goes into the query string, so each period is a separate request for the
        // same user.
        detail.load("/api/workspace/member-activity/$userId?period=$period", 30_000L)
    }

    val data = detail.json
    when {
        // A null json, a not-ok load, or both end up here. A failure message produces the error
        // note; otherwise the skeleton is shown, including when stale json exists but ok is false.
        data == null || !detail.ok -> {
            if (detail.failure != null) EmptyNote("Couldn't load this teammate", detail.failure)
            else TeamMemberDetailSkeleton()
        }
        else -> {
            val member = data["member"]
            val kpis = data["kpis"]
            // Only flags that are true produce a pill, and the order is fixed; for example, with
            // gmail and stripe true the list is Gmail, Stripe.
            val integrations = listOfNotNull(
                if (member["gmail"].bool) "Gmail" else null,
                if (member["outlook"].bool) "Outlook" else null,
                if (member["stripe"].bool) "Stripe" else null,
                if (member["greenInvoice"].bool) "Green Invoice" else null,
                if (member["extension"].bool) "Chrome extension" else null,
            )
            // This single series array feeds both the chart labels and the chart values below.
            val series = data["series"].array

            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Header
                InsightCard(padding = 20.dp) {
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        Avatar(member["name"].text ?: member["email"].text, member["avatar"].text, size = 40.dp)
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The weight uses fill = false, so a long name shrinks to make
                                // room for the role pill without pushing the pill to the far end.
                                Text(
                                    member["name"].str,
                                    style = Type.sans(18.sp, FontWeight.SemiBold, Palette.ink),
                                    modifier = Modifier.weight(1f, fill = false),
                                    maxLines = 1,
                                )
                                // The role pill is 22dp tall, slightly taller than the 20dp
                                // integration pills.
                                member["role"].text?.let { OutlinePill(InsightFormat.capitalized(it), 22) }
                            }
                            member["email"].text?.let {
                                Text(it, maxLines = 1, style = Type.sans(14.sp, color = Palette.secondary))
                            }
                            FlowRow(
                                modifier = Modifier.padding(top = 2.dp),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                Text(
                                    member["lastActive"].date?.let { "Active ${InsightFormat.relative(it)}" } ?: "No activity yet",
                                    style = Type.sans(12.sp, color = Palette.secondary),
                                )
                                // The same sessions KPI is also shown in the first tile below.
                                Text(
                                    "${InsightFormat.num(kpis["sessions"].num)} sessions",
                                    style = Type.sans(12.sp, color = Palette.secondary),
                                )
                            }
                            // The whole pill row is left out when no integration flag is set.
                            if (integrations.isNotEmpty()) {
                                FlowRow(
                                    modifier = Modifier.padding(top = 4.dp),
                                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                                    verticalArrangement = Arrangement.spacedBy(5.dp),
                                ) {
                                    integrations.forEach { label ->
                                        OutlinePill(label, 20)
                                    }
                                }
                            }
                        }
                    }
                }

                // KPIs
                val primary = InsightPalette.primary
                val accent = InsightPalette.accent
                val info = InsightPalette.info
                // Six tiles appear in a fixed order, and three of them carry accent colors. The
                // same primary and accent colors are reused for the chart series.
                InsightGrid(
                    tiles = listOf<@Composable () -> Unit>(
                        {
                            InsightKpiTile("Sessions", InsightFormat.num(kpis["sessions"].num), accent = primary)
                        },
                        {
                            InsightKpiTile("Active days", InsightFormat.num(kpis["activeDays"].num))
                        },
                        {
                            InsightKpiTile("Time in app", InsightFormat.minutes(kpis["minutes"].num), accent = accent)
                        },
                        {
                            InsightKpiTile("Page views", InsightFormat.num(kpis["pageViews"].num))
                        },
                        {
                            InsightKpiTile("Sign-ins", InsightFormat.num(kpis["signIns"].num))
                        },
                        {
                            InsightKpiTile("Record edits", InsightFormat.num(kpis["recordEdits"].num), accent = info)
                        },
                    ),
                )

                // Activity over time
                InsightCard(padding = 18.dp, background = InsightPalette.white) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "ACTIVITY OVER TIME",
                            modifier = Modifier.weight(1f),
                            style = Type.sans(11.sp, FontWeight.SemiBold, Palette.secondary)
                                .copy(letterSpacing = 0.8.sp),
                        )
                        // Choosing a period calls onPeriod, which updates the parent's state. That
                        // re-keys the LaunchedEffect above and loads the new period.
                        InsightPickerLabel(
                            options = TeamActivityPeriods.all.map { (k, label) -> PickerOption(k, label) },
                            value = period,
                            onValue = onPeriod,
                            noun = "period",
                            alignEnd = false,
                        )
                    }
                    // The labels and both series are mapped from the same array, so the i-th label
                    // lines up with the i-th minutes value and the i-th actions value.
                    val labels = series.map { it["label"].str }
                    // The "actions" field is plotted under the name "Record edits".
                    InsightMultiAreaChart(
                        labels = labels,
                        series = listOf(
                            InsightSeries("minutes", "Minutes", accent, series.map { it["minutes"].num }),
                            InsightSeries("actions", "Record edits", primary, series.map { it["actions"].num }),
                        ),
                        height = 220.dp,
                    )
                }

                // When hasData is false, only the timeline, pages and features are replaced by the
                // note; the header, KPIs and chart still render.
                if (!data["hasData"].bool) {
                    InsightEmptyCard("No activity recorded for $periodLabel in this period.")
                } else {
                    val timeline = data["timeline"].array
                    // The query state lives in this composable and is passed down with a setter,
                    // so the list composables keep no state of their own.
                    MemberTimeline(timeline, timelineQuery) { timelineQuery = it }

                    val pages = data["topPages"].array
                    MemberPages(pages, pagesQuery) { pagesQuery = it }

                    val features = data["features"].array
                    // The feature usage card is omitted entirely when the features array is empty.
                    if (features.isNotEmpty()) {
                        Column(modifier = Modifier.webCard(0.dp)) {
                            Text(
                                "FEATURE USAGE",
                                modifier = Modifier.padding(14.dp),
                                style = Type.sans(11.sp, FontWeight.SemiBold, Palette.secondary)
                                    .copy(letterSpacing = 0.8.sp),
                            )
                            // A rule comes before every row, including the first one, which
                            // separates the first row from the heading.
                            features.forEach { f ->
                                InsightRule(0.dp)
                                Row(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                                    Text(f["label"].str, modifier = Modifier.weight(1f), style = Type.sans(14.sp, color = Palette.ink))
                                    Text(InsightFormat.num(f["count"].num), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun TeamMemberDetailSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        InsightCard(padding = 20.dp) { InsightSkeletonBlock(width = 1f, height = 120.dp) }
        // Six empty labels match the six KPI tiles of the loaded view.
        InsightKpiSkeleton(List(6) { "" })
        InsightChartSkeleton(height = 200.dp)
    }
}

@Composable
private fun MemberTimeline(entries: List<J>, query: String, onQuery: (String) -> Unit) {
    // The query is trimmed and lowercased; a blank query matches every entry.
    val q = query.trim().lowercase()
    // Each entry matches on its title plus its change text, case-insensitively. Entries are sorted
    // by their "at" text and the first 12 are kept after filtering; for example, 30 entries with 5
    // matches show 5 rows.
    val filtered = entries
        .filter { q.isEmpty() || "${it["title"].str} ${timelineChangeText(it)}".lowercase().contains(q) }
        .sortedByDescending { it["at"].str }
        .take(12)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InsightSectionTitle("Recent activity")
        InsightSearchField(
            value = query,
            onValue = onQuery,
            placeholder = "Search activity...",
        )
        InsightTable {
            // The same message appears whether there are no entries at all or a query matched
            // none.
            if (filtered.isEmpty()) {
                Text(
                    "Nothing logged yet.",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp),
                    style = Type.sans(14.sp, color = Palette.secondary),
                    textAlign = TextAlign.Center,
                )
            }
            // Rules are drawn only between rows, never above the first one.
            filtered.forEachIndexed { i, e ->
                if (i > 0) InsightRule()
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier.size(24.dp).clip(CircleShape).background(Palette.ink.copy(alpha = 0.05f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Event names that are not in eventIcons fall back to the info icon, and
                        // entries of kind "record" are tinted with the primary color.
                        val icon = TeamActivityPeriods.eventIcons[e["event"].str] ?: Icon.info
                        val tint = if (e["kind"].text == "record") InsightPalette.primary else Palette.secondary
                        IconView(icon, size = 13.dp, tint = tint)
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(e["title"].str, maxLines = 2, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                        // When an entry has changes, each is shown as the field followed by "from
                        // → to". Otherwise the optional detail text is shown on one line.
                        val changes = e["changes"].array
                        if (changes.isNotEmpty()) {
                            val secondary = Palette.secondary
                            val ink = Palette.ink
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                changes.forEach { c ->
                                    Text(c["field"].str, style = Type.sans(12.sp, color = secondary))
                                    Text("${c["from"].str} → ${c["to"].str}", style = Type.sans(12.sp, color = ink))
                                }
                            }
                        } else {
                            e["detail"].text?.let { Text(it, maxLines = 1, style = Type.sans(12.sp, color = Palette.secondary)) }
                        }
                    }
                    // The timestamp is shown in relative form on the right of each row.
                    Text(InsightFormat.relative(e["at"].date), style = Type.sans(11.sp, color = Palette.secondary))
                }
            }
        }
    }
}

@Composable
private fun MemberPages(pages: List<J>, query: String, onQuery: (String) -> Unit) {
    // Matching is a case-insensitive substring search on the path. Results are sorted by minutes,
    // largest first, and the first 12 are kept.
    val q = query.trim().lowercase()
    val filtered = pages
        .filter { q.isEmpty() || it["path"].str.lowercase().contains(q) }
        .sortedByDescending { it["minutes"].num }
        .take(12)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InsightSectionTitle("Pages visited")
        InsightSearchField(
            value = query,
            onValue = onQuery,
            placeholder = "Search pages...",
        )
        InsightTable {
            if (filtered.isEmpty()) {
                Text(
                    "No page time recorded.",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp),
                    style = Type.sans(14.sp, color = Palette.secondary),
                    textAlign = TextAlign.Center,
                )
            }
            filtered.forEachIndexed { i, p ->
                if (i > 0) InsightRule()
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) {
                        Text(
                            p["path"].str,
                            modifier = Modifier
                                .clip(ContinuousShape(6.dp))
                                .background(Palette.ink.copy(alpha = 0.05f))
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                            maxLines = 1,
                            style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.8f)).copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                    Text(InsightFormat.minutes(p["minutes"].num), style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
                    // The views column has a minimum width of 34dp and is end-aligned, so counts
                    // line up across rows.
                    Text(InsightFormat.num(p["views"].num), style = Type.sans(13.sp, color = Palette.secondary), modifier = Modifier.widthIn(min = 34.dp), textAlign = TextAlign.End)
                }
            }
        }
    }
}

/**
 * Flattens an entry into text for searching. It returns the detail when there are no changes;
 * otherwise it joins each change as field, from and to, separated by spaces. For example, a change
 * status open→won becomes "status open won".
 */
fun timelineChangeText(i: J): String {
    val changes = i["changes"].array
    return if (changes.isEmpty()) i["detail"].str
    else changes.joinToString(" ") { "${it["field"].str} ${it["from"].str} ${it["to"].str}" }
}

/**
 * Draws a capsule with a white fill and a hairline border. The height is given in dp as an Int,
 * such as 22 for the role pill and 20 for integration pills.
 */
@Composable
fun OutlinePill(label: String, height: Int) {
    Box(
        modifier = Modifier
            .height(height.dp)
            .clip(capsule)
            .background(InsightPalette.white)
            .border(1.dp, Palette.hairline, capsule)
            .padding(horizontal = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, maxLines = 1, style = Type.sans(12.sp, color = Palette.ink))
    }
}
