package company.thetool.everything.features.search

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import company.thetool.everything.api.Api
import company.thetool.everything.data.arr
import company.thetool.everything.data.obj
import company.thetool.everything.data.objects
import company.thetool.everything.data.oneOrFirst
import company.thetool.everything.data.str
import company.thetool.everything.nav.LocalNav
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/** Rows a section shows before its "more..." row. */
private const val SECTION_ROWS = 5

/**
 * The global search: the field with its platform toggles, then (without a query) upcoming
 * meetings, recent visits or suggestions, or (with one) the workspace's results by type, the
 * matching pages and settings, and a live section per selected platform.
 */
@Composable
fun SearchCard() {
    val nav = LocalNav.current
    val context = LocalContext.current
    val queryState = remember { mutableStateOf("") }
    val platformsState = remember { mutableStateOf(emptySet<SearchPlatform>()) }
    val categoryState = remember { mutableStateOf(SearchCategory.All) }
    val trimmed = queryState.value.trim()
    val hasQuery = queryState.value.isNotEmpty()

    var meetings by remember { mutableStateOf(emptyList<SearchData.Meeting>()) }
    var recents by remember { mutableStateOf(SearchRecents.load()) }
    var seeds by remember { mutableStateOf(emptyList<SearchResult>()) }
    var results by remember { mutableStateOf(emptyList<SearchResult>()) }
    var loading by remember { mutableStateOf(false) }
    val expanded = remember(trimmed) { mutableStateListOf<String>() }

    LaunchedEffect(Unit) {
        coroutineScope {
            val upcoming = async { SearchData.upcomingMeetings() }
            val seeded = async { seedResults() }
            recents = SearchData.recents(SearchRecents.resolve(recents))
            seeds = seeded.await()
            meetings = upcoming.await()
        }
    }
    // Keyed on the query, so each keystroke cancels the previous run; the delay debounces typing.
    LaunchedEffect(trimmed) {
        if (trimmed.isEmpty()) {
            results = emptyList()
            loading = false
            return@LaunchedEffect
        }
        delay(250)
        loading = true
        results = SearchType.ordered(SearchData.withCompanies(searchResults(trimmed)), trimmed)
        loading = false
    }

    val category = selectedCategory(categoryState)
    val sections = if (trimmed.isEmpty()) {
        idleSections(meetings, recents, seeds, expanded)
    } else {
        querySections(trimmed, results, category, expanded)
    }
    val flat = sections.flatMap { it.rows }
    // The row the field's Go opens is the one highlighted.
    val selected = if (trimmed.isNotEmpty()) flat.firstOrNull() else null
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.75f).dp

    LazyColumn(
        Modifier.fillMaxWidth().heightIn(max = maxHeight),
        contentPadding = PaddingValues(bottom = 8.dp),
    ) {
        item(key = "header") {
            SearchHeaderItem(selected, flat, nav, context, hasQuery, queryState, platformsState)
        }
        if (trimmed.isNotEmpty()) item(key = "tabs") { SearchTabsItem(categoryState)(this) }
        if (loading && flat.isEmpty()) skeletonRowsItem()
        var index = 0
        sections.forEachIndexed { i, section ->
            item(key = "section-${section.title}") { SearchSectionHeader(i, section)(this) }
            // A row's place in the flat list is its section's start plus its place in the section.
            val start = index
            index += section.rows.size
            items(
                section.rows.size,
                SearchItemsKey({ (it as SRow).id }, section.rows),
                SearchItemsContentType(SearchItemsDefaultKey, section.rows),
            ) { SearchRowItem(flat, start + it, selected, nav, context) }
            if (section.hidden > 0) {
                item(key = "more-${section.title}") { SearchMoreItem { expanded.add(section.title) }(this) }
            }
        }
        if (trimmed.isNotEmpty() && !loading && flat.isEmpty() && platformsState.value.isEmpty()) noResultsItem()
        if (trimmed.isNotEmpty()) {
            for (platform in SearchPlatform.entries.filter { it in platformsState.value }) {
                item(key = "platform-${platform.name}") { PlatformItem(platform, trimmed, nav) }
            }
        }
    }
}

/** Without a query: upcoming meetings, then recent visits (or suggestions while there are none), then actions. */
private fun idleSections(
    meetings: List<SearchData.Meeting>,
    recents: List<SearchRecents.Entry>,
    seeds: List<SearchResult>,
    expanded: List<String>,
): List<SSection> = listOfNotNull(
    section("Upcoming meetings", meetings.map { SRow("meeting-${it.id}", RowKind.MeetingRow(it)) }),
    if (recents.isNotEmpty()) {
        section("Recent", recents.map { SRow("recent-${it.type}-${it.id}", RowKind.Recent(it)) }, "Recent" in expanded)
    } else {
        section("Suggested", seeds.map { SRow("result-${it.id}", RowKind.Result(it)) }, "Suggested" in expanded)
    },
    section("Actions", SearchAction.matching("").map { SRow("action-${it.id}", RowKind.Action(it)) }),
)

/**
 * With a query: results grouped by type in ranked order, pages and settings ahead of them when they
 * match better than the best everyday record, and matching actions. A tab other than All keeps only
 * its own results, in one section that "more..." opens as All's do.
 */
private fun querySections(
    query: String,
    results: List<SearchResult>,
    category: SearchCategory,
    expanded: List<String>,
): List<SSection> {
    val kept = results.filter { category.holds(it.type) }
    if (category != SearchCategory.All) {
        return listOfNotNull(section(category.label, kept.map { SRow("result-${it.id}", RowKind.Result(it)) }, category.label in expanded))
    }
    val byType = kept.groupBy { SearchType.of(it.type).label }.map { (label, rows) ->
        section(label, rows.map { SRow("result-${it.id}", RowKind.Result(it)) }, label in expanded)
    }
    val pages = searchPagesIndex
        .filterNot { it.adminOnly }
        .map { it to it.tier(query) }
        .filter { it.second < 4.0 }
        .sortedBy { it.second }
    val pageSections = pages.groupBy { it.first.group }.map { (group, hits) ->
        section(group.title, hits.map { SRow("page-${it.first.id}", RowKind.PageRow(it.first)) }, group.title in expanded)
    }
    val pagesFirst = pages.isNotEmpty() && pages.first().second < SearchType.bestPrimaryTier(kept, query)
    val actions = section("Actions", SearchAction.matching(query).map { SRow("action-${it.id}", RowKind.Action(it)) })
    return (if (pagesFirst) pageSections + byType else byType + pageSections).filterNotNull() + listOfNotNull(actions)
}

/** A section of [rows] capped at [SECTION_ROWS] unless [open]; null when there are no rows. */
private fun section(title: String, rows: List<SRow>, open: Boolean = false): SSection? {
    if (rows.isEmpty()) return null
    val shown = if (open) rows else rows.take(SECTION_ROWS)
    return SSection(title, shown, rows.size - shown.size)
}

/** The workspace search. A failed request gives no results. */
private suspend fun searchResults(query: String): List<SearchResult> = runCatching {
    val res = Api.getJson("/api/search?q=${URLEncoder.encode(query, "UTF-8")}&limit=50")
    (res.arr("results") ?: res).objects().mapNotNull(SearchResult::from).distinctBy { it.id }
}.getOrElse { if (it is CancellationException) throw it else emptyList() }

/** Suggestions for an empty history: the most recently updated people and deals. */
private suspend fun seedResults(): List<SearchResult> = coroutineScope {
    val contacts = async { SeedContactsQuery()(this) }
    val deals = async { SeedDealsQuery()(this) }
    contacts.await().mapNotNull(::contactResult) + deals.await().mapNotNull(::dealResult)
}

private fun contactResult(row: JsonObject): SearchResult? {
    val id = row.str("id") ?: return null
    val company = row["company"]?.oneOrFirst()
    return SearchResult(
        type = "contact",
        rawId = id,
        title = row.str("name") ?: "Untitled",
        href = "/people/$id",
        imageUrl = row.str("image_url"),
        jobTitle = row.str("job_title"),
        companyName = company?.str("name"),
        companyDomain = company?.str("domain"),
        companyLogoUrl = company?.str("logo_url"),
    )
}

private fun dealResult(row: JsonObject): SearchResult? {
    val id = row.str("id") ?: return null
    val company = row["deal_companies"]?.oneOrFirst()?.let { it.obj("companies") ?: it["companies"]?.oneOrFirst() }
    return SearchResult(
        type = "deal",
        rawId = id,
        title = row.str("name") ?: "Untitled",
        subtitle = listOfNotNull(company?.str("name"), row.str("stage")).joinToString(" · ").ifEmpty { null },
        href = "/deals/$id",
        domain = company?.str("domain"),
        logoUrl = company?.str("logo_url"),
    )
}
