/*
 * Builds the prospecting UI: one search screen for LinkedIn people, LinkedIn companies or
 * subreddits, a filters sheet, and reusable pickers. ProspectPicker is the shared typeahead, and
 * the company, location and Sales Navigator pickers only supply its search call and label.
 * ProspectScreen holds the keywords, the filter query, the results, busy and error flags, a paging
 * cursor and the last people search. run() branches by platform and, for people, between a
 * waterfall fill and one paged search, whose later pages loadMore appends. Each filter section
 * gets the current query and replaces it with an edited copy.
 */
package company.thetool.everything.features.growth

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.str
import company.thetool.everything.features.social.SocialRedditModel
import company.thetool.everything.linkedin.LinkedInJs
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInPhonePorts
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A filter value a search facet takes (a geo id, a school, a title), with the label shown. */
data class ProspectEntity(val value: String, val label: String)

/** The links screen, or with [prospect] the prospecting screen: people, or [platform] "companies" or "reddit". */
@Composable
fun LinksScreen(prospect: Boolean, platform: String? = null) {
    /**
     * Dispatches to the no-argument LinksScreen when not prospecting.
     */
    if (prospect) ProspectScreen(platform) else LinksScreen()
}

/** A labelled check box. */
@Composable
internal fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping the row flips the value by negating checked, while the checkbox itself passes its
    // new value straight through.
    Row(Modifier.fillMaxWidth().tap { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, style = Type.sans(14.sp, color = Palette.ink))
    }
}

/**
 * Search-as-you-type over [search]'s answers; picked entries show as removable pills above the
 * field.
 */
@Composable
private fun <T> ProspectPicker(
    picked: List<T>,
    labelOf: (T) -> String,
    placeholder: String,
    search: suspend (String) -> List<T>,
    onChange: (List<T>) -> Unit,
) {
    // The typed text and its hits belong to one picker instance and are not shared with the
    // caller.
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf<List<T>>(emptyList()) }
    // The effect restarts on every text change and cancels the search still running, so only the
    // latest text's hits land. Text shorter than two characters after trimming clears the hits,
    // and a failed search also gives an empty list.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        hits.value = if (q.length < 2) emptyList() else runCatching { search(q) }.getOrDefault(emptyList())
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (picked.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping a pill removes that entry with list minus, which drops its first equal
            // element.
            picked.forEach { p -> Text(labelOf(p) + "  ×", Modifier.tap { onChange(picked - p) }, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink)) }
        }
        SearchField(query.value, { query.value = it }, placeholder)
        // Hits already picked are hidden and at most six are shown. Picking one appends it and
        // clears the text, which restarts the effect and empties the hits.
        hits.value.filter { it !in picked }.take(6).forEach { h ->
            Text(labelOf(h), Modifier.fillMaxWidth().tap { onChange(picked + h); query.value = "" }.padding(vertical = 6.dp), style = Type.sans(14.sp, color = Palette.ink))
        }
    }
}

/** Picks companies from LinkedIn's company search. */
@Composable
internal fun ProspectCompanyPicker(picked: List<ProspectCompanyPick>, onChange: (List<ProspectCompanyPick>) -> Unit) =
    ProspectPicker(picked, { it.name }, "Add a company", { q ->
        LinkedInJs.objects(LinkedInPhonePorts.searchCompanies(q, count = 8).opt("results")).mapNotNull { c ->
            val id = c.optString("company_urn").substringAfterLast(':').ifEmpty { return@mapNotNull null }
            // The id was taken from the text after the last colon of company_urn, and rows with an
            // empty id were dropped above; an empty image_url becomes null.
            ProspectCompanyPick(id, c.optString("name"), c.optString("image_url").ifEmpty { null })
        }
    }, onChange)

/** Picks places from LinkedIn's geo list. */
@Composable
internal fun ProspectGeoPicker(picked: List<ProspectEntity>, onChange: (List<ProspectEntity>) -> Unit) =
    ProspectPicker(picked, { it.label }, "Add a location", { q ->
        LinkedInJs.objects(LinkedInPhonePorts.searchGeos(q).opt("geos")).map { ProspectEntity(it.optString("geoId"), it.optString("name")) }
    }, onChange)

/** Picks Sales Navigator facet values of [type] (TITLE, SCHOOL, ...). */
@Composable
internal fun SalesNavTypeahead(type: String, placeholder: String, picked: List<ProspectEntity>, pool: Boolean, onChange: (List<ProspectEntity>) -> Unit) =
    ProspectPicker(picked, { it.label }, placeholder, { q ->
        LinkedInJs.objects(LinkedInPhonePorts.salesNavTypeahead(type, q).opt("suggestions")).map { ProspectEntity(it.optString("id"), it.optString("label")) }
    }, onChange)

/** The waterfall's title ladder: one line of titles a rung, searched in order, and how many people a company. */
@Composable
internal fun TierEditor(q: ProspectPeopleQuery, onChange: (ProspectPeopleQuery) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Editing a rung replaces only index i in a copy of the tier list, so the other rungs keep
        // their titles.
        q.tiers.forEachIndexed { i, tier ->
            Text("Rung ${i + 1}", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
            FormTags("Add a title", tier) { t -> onChange(q.copy(tiers = q.tiers.toMutableList().also { it[i] = t })) }
        }
        // New rungs start empty, and the link is hidden once there are ten.
        if (q.tiers.size < 10) Text("+ Rung", Modifier.tap { onChange(q.copy(tiers = q.tiers + listOf(emptyList()))) }, style = Type.sans(13.sp, FontWeight.Medium, Palette.accent))
        // Non-digits are stripped and empty input is ignored; the value is clamped to 1..25, so
        // "40" saves 25 and "0" saves 1.
        FormText("People a company", q.perCompany.toString()) { t -> t.filter { it.isDigit() }.toIntOrNull()?.let { onChange(q.copy(perCompany = it.coerceIn(1, 25))) } }
    }
}

/**
 * Finds people on LinkedIn by keywords, titles, companies and places, through the connected
 * LinkedIn session. Each result opens the person's profile.
 */
@Composable
fun ProspectScreen(platform: String? = null) {
    // At most one of companies or reddit is true; any other platform value searches people.
    val companies = platform == "companies"
    val reddit = platform == "reddit"
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val keywords = remember { mutableStateOf("") }
    val query = remember { mutableStateOf(ProspectPeopleQuery()) }
    val results = remember { mutableStateOf<List<JSONObject>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val filtering = remember { mutableStateOf(false) }
    // The next page's start while LinkedIn has more people for the search; followed subreddits by lowercased name.
    val more = remember { mutableStateOf<Int?>(null) }
    // A mutableStateMapOf, so a row recomposes when its state changes from Follow to Adding to
    // Following.
    val tracked = remember { mutableStateMapOf<String, ProspectAddState>() }
    // The filters and keywords of the people search whose results are listed.
    val searched = remember { mutableStateOf<Pair<ProspectPeopleQuery, String>?>(null) }

    // Search capabilities are loaded once and any failure is ignored; later reads use whatever
    // ProspectSearchCaps holds.
    LaunchedEffect(Unit) { runCatching { ProspectSearchCaps.load() } }
    // The subreddits already followed read Following.
    if (reddit) LaunchedEffect(Unit) {
        // getOrPut keeps a state already in the map, so a follow that is still in flight is not
        // overwritten.
        SocialRedditModel().also { it.loadTracked() }.tracked.forEach { s -> s.str("name")?.let { tracked.getOrPut(it.lowercase()) { ProspectAddState.Added } } }
    }

    /** One people search: the free LinkedIn search, or Sales Navigator's when a filter only it applies is set. */
    suspend fun search(q: ProspectPeopleQuery, count: Int, start: Int = 0, words: String = keywords.value.trim()): JSONObject? = runCatching {
        // The free search is used unless a filter only Sales Navigator applies is set. In that
        // case the title words from salesNav are appended to the keywords with empty parts
        // dropped, so no keywords plus the title "cto" sends just "cto". Any exception makes the
        // result null.
        val message = if (q.salesNavOnlyLabels.isEmpty()) {
            LinkedInJs.obj("engine" to "linkedin", "keywords" to words, "filters" to q.linkedin, "count" to count, "start" to start)
        } else {
            val (filters, titles) = q.salesNav(ProspectSearchCaps.via == ProspectSearchCaps.Via.Local)
            LinkedInJs.obj("engine" to "salesnav", "keywords" to listOf(words, titles).filter { it.isNotEmpty() }.joinToString(" "),
                "filters" to filters, "count" to count, "start" to start, "pooled" to (ProspectSearchCaps.via == ProspectSearchCaps.Via.Pool))
        }
        LinkedInPhonePorts.peopleSearch(message)
    }.getOrNull()

    // && binds tighter than ||, so a result fails when it is null or has an error value other than
    // JSON null.
    fun failed(res: JSONObject?) = res == null || res.opt("error") != null && res.opt("error") != JSONObject.NULL

    /** Where the page after the one found at [start] begins, or null when that was the last. */
    fun next(res: JSONObject?, start: Int): Int? {
        // The next start is start plus consumed, kept only if it moved forward and is still under
        // total. For example, start 0, consumed 25 and total 60 gives 25, while start 50, consumed
        // 10 and total 60 gives null. A missing or non-Int total counts as 0, which ends paging.
        val at = start + (res?.optInt("consumed") ?: 0)
        return at.takeIf { at > start && at < (res?.opt("total") as? Int ?: 0) }
    }

    /** The people search's next page, added under what is listed. */
    fun loadMore() {
        // Loading more needs a cursor and a recorded people search, and is skipped while another
        // search is running.
        val start = more.value ?: return
        val (shownQuery, shownWords) = searched.value ?: return
        if (busy.value) return
        scope.launch {
            busy.value = true
            // Uses the recorded query and words, not the current ones, so editing filters after a
            // search does not mix other results into its pages.
            val res = search(shownQuery, 25, start, shownWords)
            val shown = results.value.orEmpty()
            // People are deduplicated by profile URL plus name, so rows from a new page that are
            // already shown are dropped.
            val keys = shown.map { it.optString("linkedin_url") + it.optString("name") }.toSet()
            results.value = shown + LinkedInJs.objects(res?.opt("results")).filter { it.optString("linkedin_url") + it.optString("name") !in keys }
            // A failed page gives no consumed count, so next returns null and paging stops.
            more.value = next(res, start)
            if (failed(res)) error.value = res?.optString("error") ?: "Search failed"
            busy.value = false
        }
    }

    fun run() {
        // Taps while busy are ignored. Each new search clears the error and the paging cursor, so
        // only the people branch sets a cursor again.
        if (busy.value) return
        scope.launch {
            busy.value = true
            error.value = null
            more.value = null
            val q = query.value
            if (companies) {
                val res = runCatching { LinkedInPhonePorts.searchCompanies(keywords.value.trim()) }.getOrNull()
                results.value = LinkedInJs.objects(res?.opt("results"))
                if (failed(res)) error.value = res?.optString("error") ?: "Search failed"
            } else if (reddit) {
                // The result is a wrapper with ok, error and body fields; the subreddit objects
                // are read from each child's data.
                val res = RedditPublic.fetchJson("https://www.reddit.com/subreddits/search.json?q=${Uri.encode(keywords.value.trim())}&limit=25&raw_json=1")
                val children = res.optJSONObject("body")?.optJSONObject("data")?.opt("children")
                results.value = LinkedInJs.objects(children).mapNotNull { it.optJSONObject("data") }
                if (!res.optBoolean("ok")) error.value = res.optString("error")
            } else if (q.canRunWaterfall) {
                // Each company is filled rung by rung, up to its number of people.
                val groups = q.companies.map { ProspectWaterfallGroup(it, q.perCompany) }
                // A person found on an earlier rung (or for another company) counts once.
                val seen = HashSet<String>()
                // Companies are filled in order, each trying the ready rungs in order. Each search
                // asks only for the remaining count, so with five people a company, a rung that
                // finds three leaves the next rung asking for two.
                for (group in groups) for ((rung, titles) in q.readyTiers.withIndex()) {
                    // break leaves only the rung loop, so the next company still runs.
                    if (group.filled) break
                    val res = search(q.forTier(group.company, titles), group.target - group.people.size)
                    val found = LinkedInJs.objects(res?.opt("results")).filter { it.optString("linkedin_url") + it.optString("name") !in seen }
                        .take(group.target - group.people.size).onEach { seen += it.optString("linkedin_url") + it.optString("name") }
                    // A failed rung is counted but whatever it returned is still added.
                    if (failed(res)) group.failedTiers++
                    found.forEach { group.people += it to rung }
                    group.added += found.size
                }
                // Results are listed company by company, each in the order its people were found.
                results.value = groups.flatMap { g -> g.people.map { it.first } }
                // The error shows only when every ready rung failed for every company.
                if (groups.all { it.failedTiers == q.readyTiers.size }) error.value = "Search failed"
            } else {
                // Records the search before it runs, so loadMore pages this exact query and set of
                // keywords.
                searched.value = q to keywords.value.trim()
                val res = search(q, 25)
                results.value = LinkedInJs.objects(res?.opt("results"))
                // The cursor comes from the first page, which starts at 0.
                more.value = next(res, 0)
                if (failed(res)) error.value = res?.optString("error") ?: "Search failed"
            }
            busy.value = false
        }
    }

    // Only the people search has filters, and the action shows as on while any filter is set.
    Page(
        title = if (companies) "Company search" else if (reddit) "Find subreddits" else "Prospect",
        actions = if (companies || reddit) emptyList() else listOf(PageBarAction("Filters", Icon.sliders, isOn = query.value.hasFilters, onClick = { filtering.value = true })),
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 120.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "search") {
                Row(Modifier.padding(horizontal = Metrics.gutter), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button's label becomes an ellipsis while busy, and run() ignores taps
                    // until the search ends.
                    SearchField(keywords.value, { keywords.value = it }, if (companies) "Company name or keyword" else if (reddit) "Topic or subreddit" else "Name, title or keyword", Modifier.weight(1f))
                    Text(if (busy.value) "…" else "Search", Modifier.tap { run() }, style = Type.sans(14.sp, FontWeight.SemiBold, Palette.accent))
                }
            }
            // Checked on each composition; Reddit searches do not need the LinkedIn session.
            if (!reddit && !LinkedInPhone.isConnected()) item(key = "connect") {
                GrowthEmpty(icon = Icon.navProspect, title = "Connect LinkedIn", message = "Prospecting searches LinkedIn as you.", cta = "Connect" to { nav.open("/linkedin") })
            }
            error.value?.let { e -> item(key = "error") { EmptyState(e) } }
            val list = results.value
            when {
                // The loading rows appear only before the first results; later searches keep the
                // old list on screen while busy.
                list == null && busy.value -> item(key = "loading", content = prospectLoadingRows)
                list == null -> item(key = "hint") { EmptyState(if (companies) "Search for companies, then open one." else if (reddit) "Search for subreddits to follow." else "Search for people, then open a profile.") }
                list.isEmpty() -> item(key = "none", content = if (companies) noCompaniesNote else if (reddit) noSubredditsNote else noPeopleNote)
                // Subreddit rows are keyed by lowercased display name, the same key used in
                // tracked.
                reddit -> items(list.size, key = { list[it].optString("display_name").lowercase() }, contentType = ProspectRedditContentType(list)) { i ->
                    val sub = list[i]
                    val name = sub.optString("display_name")
                    val state = tracked[name.lowercase()] ?: ProspectAddState.None
                    GrowthListRow(modifier = Modifier.padding(horizontal = Metrics.gutter), onClick = {}) {
                        Column(Modifier.weight(1f)) {
                            Text("r/$name", style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                            // The description falls back to the title, and the subscriber count is
                            // formatted with grouping, so 12345 becomes "12,345 members"; the
                            // parts are joined with " · ".
                            Text(listOfNotNull(sub.optString("public_description").ifEmpty { sub.optString("title") },
                                (sub.opt("subscribers") as? Number)?.let { "%,d members".format(it.toLong()) }).joinToString(" · "),
                                style = Type.sans(12.sp, color = Palette.secondary), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        Text(when (state) { ProspectAddState.None -> "Follow"; ProspectAddState.Adding -> "Adding…"; ProspectAddState.Added -> "Following" },
                            Modifier.tap {
                                // Only the None state reacts, so a second tap while Adding or
                                // after Added sends nothing.
                                if (state != ProspectAddState.None) return@tap
                                tracked[name.lowercase()] = ProspectAddState.Adding
                                scope.launch {
                                    // Success marks the row Added; failure shows the exception
                                    // message and goes back to None so it can be tapped again.
                                    tracked[name.lowercase()] = runCatching {
                                        Api.postJson("/api/reddit/subreddits", mapOf("name" to name.lowercase(), "display_name" to name, "title" to sub.optString("title"),
                                            "description" to sub.optString("public_description"), "subscribers" to sub.optInt("subscribers")))
                                    }.fold({ ProspectAddState.Added }, { error.value = it.message; ProspectAddState.None })
                                }
                            }, style = Type.sans(14.sp, FontWeight.SemiBold, Palette.accent))
                    }
                }
                else -> itemsIndexed(list, key = { i, it -> "$i:" + it.optString("linkedin_url") + it.optString("name") }) { _, p ->
                    GrowthListRow(modifier = Modifier.padding(horizontal = Metrics.gutter), onClick = { p.optString("linkedin_url").takeIf { it.isNotEmpty() }?.let { nav.openExternalUrl(it) } }) {
                        Avatar(name = p.optString("name"), imageUrl = p.optString("image_url").ifEmpty { null }, size = 40.dp)
                        Column(Modifier.weight(1f)) {
                            // For companies the second line joins industry, location and
                            // employees, skipping empty or literal "null" values; people show
                            // their headline under the same rule.
                            Text(p.optString("name"), style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            (if (companies) listOf("industry", "location", "employees").mapNotNull { k -> p.optString(k).takeIf { it.isNotEmpty() && it != "null" } }.joinToString(" · ")
                            else p.optString("headline")).takeIf { it.isNotEmpty() && it != "null" }?.let {
                                Text(it, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
            // The list's end, once shown, loads the next page.
            more.value?.let { start -> item(key = "more") { LaunchedEffect(start, ProspectResultsLoadMore(::loadMore)); prospectLoadingRows() } }
        }
    }

    // Each section gets the query captured at this composition and writes back a whole edited
    // copy; Search closes the sheet and starts a new run.
    if (filtering.value) {
        val q = query.value
        EditorSheet(title = "Filters", onDismiss = { filtering.value = false }, saveLabel = "Search", onSave = { filtering.value = false; run() }) {
            Text("Titles", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
            ProspectRolesTags(q) { query.value = it }()
            Text("Seniority", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
            ProspectSeniorityChecks(q) { query.value = it }()
            Text("Department", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
            ProspectDepartmentChecks(q) { query.value = it }()
            Text("Connection", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
            ProspectNetworkChecks(q) { query.value = it }()
            Text("Companies", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
            ProspectCompaniesSection(q) { query.value = it }()
            Text("Locations", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
            ProspectLocationsPicker(q) { query.value = it }()
            // Turning the waterfall on shows the rung editor below it, and run() uses the
            // waterfall only when the query allows it.
            Check("Fill each company through a title ladder", q.waterfall) { query.value = q.copy(waterfall = it) }
            if (q.waterfall) ProspectWaterfallTiers(q) { query.value = it }()
            // Filters that only a Sales Navigator search applies.
            val via = ProspectSearchCaps.via ?: ProspectSearchCaps.Via.Local
            // The note lists the filters set that need Sales Navigator, and appears only while
            // Sales Navigator is not usable.
            if (!ProspectSearchCaps.salesNavUsable && q.salesNavOnlyLabels.isNotEmpty()) {
                Text("${q.salesNavOnlyLabels.joinToString(", ")}: these need Sales Navigator.", style = Type.sans(12.sp, color = Palette.secondary))
            }
            // Filters only a Sales Navigator search applies, each drawn under its label in this
            // order.
            for ((label, section) in listOf<Pair<String, @Composable () -> Unit>>(
                "Company headcount" to { ProspectHeadcountChecks(q) { query.value = it }() },
                "Company type" to { ProspectCompanyTypeChecks(q) { query.value = it }() },
                "Years in current role" to { ProspectYearsInRoleChecks(q) { query.value = it }() },
                "Years at company" to { ProspectYearsAtCompanyChecks(q) { query.value = it }() },
                "Years of experience" to { ProspectYearsOfExperienceChecks(q) { query.value = it }() },
                "Recent activity" to { ProspectChangedJobsChecks(q) { query.value = it }() },
                "Past companies" to { ProspectPastCompaniesPicker(q) { query.value = it }() },
                "Past job titles" to { ProspectPastTitlesTypeahead(q, via) { query.value = it }() },
                "Schools" to { ProspectSchoolsTypeahead(q, via) { query.value = it }() },
                "Category interest" to { ProspectCategoryInterestTypeahead(q, via) { query.value = it }() },
                "Profile language" to { ProspectLanguageChecks(q) { query.value = it }() },
                "Network" to { ProspectNetworkFlagChecks(q) { query.value = it }() },
            )) {
                Text(label, style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
                section()
            }
        }
    }
}
