/*
 * Loads the targeting screen's companies, personas and match counts into MutableState holders
 * owned by the caller, and supplies the small Compose pieces that screen is built from. load is
 * the single loader: the first load, pull-to-refresh and the empty-state seeding path all end up
 * writing the same states. The match-count state is held as a non-null map but widened by an
 * unchecked cast so load can take it. The UI helpers cover tabs, tinted notes, pills, form inputs
 * and table rows. The headers and rows skip the first column, which is drawn separately as the
 * pinned name column.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.webCard
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The ICP (targeting) endpoints of the product API. Each call answers the server's JSON. */
object IcpApi {
    /**
     * Each member only forwards to the matching top-level fetch function and returns its answer
     * unchanged.
     */
    suspend fun fetchCompanies(): SJ? = fetchIcpCompanies()
    suspend fun fetchPersonas(): SJ? = fetchIcpPersonas()
    suspend fun fetchMatchCounts(): SJ? = fetchIcpMatchCounts()
}

/** The backends the growth screens reach; a call that fails answers null. */
object Backends {
    /**
     * runCatching turns any exception thrown by call into null, so a caller sees a failed call and
     * a null answer the same way.
     */
    suspend fun <T> companies(call: suspend (IcpApi) -> T?): T? = runCatching { call(IcpApi) }.getOrNull()
}

/** The rows under [key] of an ICP answer; a bare list answers itself. */
private fun SJ?.rowsAt(key: String): List<SJ>? = this?.let { r -> r[key].array.ifEmpty { r.array } }

/** Loads companies, personas and match counts at once; a failed list keeps its rows. */
internal suspend fun load(
    failure: MutableState<String?>,
    companies: MutableState<List<SJ>?>,
    personas: MutableState<List<SJ>?>,
    matchCounts: MutableState<Map<String, SJ>?>,
): Unit = coroutineScope {
    val c = async { fetchIcpCompanies() }
    val p = async { fetchIcpPersonas() }
    val m = async { fetchIcpMatchCounts() }
    val cr = c.await()
    val pr = p.await()
    // The error note appears only when both the companies and personas calls return null; if only
    // one fails, no message is shown.
    failure.value = if (cr == null && pr == null) "Check your connection and pull to refresh." else null
    // rowsAt gives null only for a null answer, so old rows are kept only when the call failed. A
    // response whose "profiles" list is empty falls back to the response's top-level array, and
    // becomes an empty list if that is empty too.
    companies.value = cr.rowsAt("profiles") ?: companies.value ?: emptyList()
    personas.value = pr.rowsAt("personas") ?: personas.value ?: emptyList()
    // Match counts are awaited after the two lists are written, so rows can show before counts
    // arrive. The map is replaced only when a "counts" object exists; otherwise the previous
    // counts stay.
    m.await()?.get("counts")?.obj?.let { matchCounts.value = it }
}

/**
 * The cast relies on erasure and is not checked at runtime. load writes this state only from a
 * non-null obj, so a non-null map stays non-null.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun loadTargetingScreen(
    failureState: MutableState<String?>,
    companiesState: MutableState<List<SJ>?>,
    personasState: MutableState<List<SJ>?>,
    matchCountsState: MutableState<Map<String, SJ>>,
) = load(failureState, companiesState, personasState, matchCountsState as MutableState<Map<String, SJ>?>)

/** Pull-to-refresh of the targeting screen: the same load as the first one. */
internal class TargetingScreenRefresh(
    private val failureState: MutableState<String?>,
    private val companiesState: MutableState<List<SJ>?>,
    private val personasState: MutableState<List<SJ>?>,
    private val matchCountsState: MutableState<Map<String, SJ>>,
) : suspend () -> Unit {
    // Refresh repeats the first load exactly, so a failed refresh keeps the lists already on
    // screen.
    override suspend fun invoke() {
        loadTargetingScreen(failureState, companiesState, personasState, matchCountsState)
    }
}

/** Seeds example profiles and personas, then reloads. */
@Suppress("UNCHECKED_CAST")
internal suspend fun seedExamples(
    failure: MutableState<String?>,
    companies: MutableState<List<SJ>>,
    personas: MutableState<List<SJ>>,
    matchCounts: MutableState<Map<String, SJ>>,
) = seedIcpAndReload(
    failure,
    companies as MutableState<List<SJ>?>,
    personas as MutableState<List<SJ>?>,
    matchCounts as MutableState<Map<String, SJ>?>,
)

internal fun MutableState<List<SJ>?>.readCompanies(): List<SJ>? = value
internal fun MutableState<List<SJ>?>.readPersonas(): List<SJ>? = value
internal fun MutableState<String>.readTab(): String = value
internal fun MutableState<String>.readSearch(): String = value
internal fun MutableState<String>.writeSearch(v: String) { value = v }
internal fun MutableState<String?>.readFailure(): String? = value
/**
 * A null map reads as an empty one, so callers never need to handle a null.
 */
internal fun MutableState<Map<String, SJ>?>.readMatchCounts(): Map<String, SJ> = value.orEmpty()
internal fun MutableState<String>.readResponsibilities(): String = value
internal fun MutableState<String>.writeResponsibilities(v: String) { value = v }

/** Switches the targeting tab and remembers it. */
internal fun MutableState<String>.chooseTab(v: String) {
    // The in-memory tab is set first, so the screen switches even if saving it fails.
    value = v
    // The choice is saved under "targeting.tab" with SharedPreferences apply, which writes
    // asynchronously. runCatching keeps a failure to reach prefs from breaking the tab switch.
    runCatching { company.thetool.everything.EverythingApp.prefs.edit().putString("targeting.tab", v).apply() }
}

/** A row of text tabs; the selected one is drawn bold on a tint. */
@Composable
internal fun GrowthTabs(tabs: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // The row scrolls sideways, so tabs that don't fit stay reachable.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Metrics.gutter, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each pair is id then label. Selection is compared by id, and onSelect receives the id,
        // not the label.
        tabs.forEach { (id, label) -> SegmentButton(label, id == selected) { onSelect(id) } }
    }
}

/** Tones for a [Callout]. */
enum class AppTone { Orange, Red, Green, Blue, Gray }

/** A tinted note across the page. */
@Composable
internal fun Callout(text: String, tone: AppTone = AppTone.Gray) {
    // Red and Gray follow the app palette; the other tones are fixed colors.
    val tint = when (tone) {
        AppTone.Orange -> Color(0xFFF5A623)
        AppTone.Red -> Palette.danger
        AppTone.Green -> Color(0xFF3FA66B)
        AppTone.Blue -> Color(0xFF4A7BD0)
        AppTone.Gray -> Palette.secondary
    }
    // The outer padding sets the page margin before the clip. The tint is drawn at 14% alpha, and
    // the inner 12dp padding keeps the text off the tinted edge.
    Text(
        text,
        Modifier.padding(horizontal = Metrics.gutter, vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.14f)).padding(12.dp),
        style = Type.sans(13.sp, color = Palette.ink),
    )
}

/** Page spacing used by the targeting screen. */
object Space {
    /**
     * The spacing shared by LoadingLabel and EmptyRow.
     */
    val gap: Dp = 12.dp
}

/** A full-width section of a page with the page's side margins. */
@Composable
internal fun PageSection(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 8.dp), content = content)
}

/** A card surface. */
@Composable
internal fun GlassCard(padding: Dp = 16.dp, content: @Composable () -> Unit) {
    // webCard takes the padding, so content sits inside the card's inset.
    Box(Modifier.fillMaxWidth().webCard(padding)) { content() }
}

/** One segment of a segmented control. */
@Composable
internal fun SegmentButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected segment gets an oat background and SemiBold ink text; an unselected one stays
    // transparent with Medium secondary text. tap sits before the padding, so the padded area is
    // clickable too.
    Text(
        label,
        Modifier.clip(RoundedCornerShape(10.dp)).background(if (selected) Palette.oat else Color.Transparent)
            .tap(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        style = Type.sans(14.sp, if (selected) FontWeight.SemiBold else FontWeight.Medium, if (selected) Palette.ink else Palette.secondary),
    )
}

@Composable
internal fun LoadingLabel() {
    // Uses the same padding and style as EmptyRow, so the loading state and empty state line up.
    Text("Loading…", Modifier.padding(Space.gap), style = Type.sans(13.sp, color = Palette.secondary))
}

@Composable
internal fun EmptyRow(text: String) {
    Text(text, Modifier.padding(Space.gap), style = Type.sans(13.sp, color = Palette.secondary))
}

/**
 * Every keystroke is written straight into the state, so filtering follows the text as it is
 * typed.
 */
@Composable
internal fun FilterInput(state: MutableState<String>, placeholder: String) =
    SearchField(state.value, { state.value = it }, placeholder)

/** A rounded label on a tint. */
@Composable
internal fun SoftPill(text: String, tint: Color = Palette.ink.copy(alpha = 0.06f)) {
    // One line only, so a long value cannot make a pill grow taller.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(8.dp)).background(tint).padding(horizontal = 8.dp, vertical = 3.dp),
        style = Type.sans(12.sp, FontWeight.Medium, Palette.ink),
        maxLines = 1,
    )
}

/** Strings as pills on one line. */
@Composable
internal fun StringChips(items: List<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // At most three pills are shown. For five items, the first three are shown, then "+2".
        items.take(3).forEach { SoftPill(it) }
        if (items.size > 3) SoftPill("+${items.size - 3}")
    }
}

/** A labelled field of an editor. */
@Composable
internal fun FormField(label: String, content: @Composable () -> Unit) {
    // The label sits 6dp above the field it describes.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
        content()
    }
}

/**
 * TextInput has no placeholder. NumberInput below keeps only digits, and text with no digits
 * leaves the last number in place.
 */
@Composable
internal fun TextInput(state: MutableState<String>) = FormText("", state.value) { state.value = it }

/** Digits only; an empty field keeps the last number. */
@Composable
internal fun NumberInput(state: MutableState<Int>) =
    FormText("", state.value.toString()) { t -> t.filter { it.isDigit() }.toIntOrNull()?.let { state.value = it } }

@Composable
internal fun ChipInput(state: MutableState<List<String>>) = FormTags("Add and press return", state.value) { state.value = it }

/** A from-to pair of numbers; an empty side is null. */
@Composable
internal fun RangeInput(min: MutableState<Int?>, max: MutableState<Int?>) {
    // Both fields split the row equally around a dash.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Non-digits are dropped, so "12a3" becomes 123; an empty field or one with no digits
        // clears min to null.
        Box(Modifier.weight(1f)) { FormText("Min", min.value?.toString().orEmpty()) { t -> min.value = t.filter { it.isDigit() }.toIntOrNull() } }
        Text("–", style = Type.sans(14.sp, color = Palette.secondary))
        // Max follows the same rule as min. Nothing here checks that min is at most max.
        Box(Modifier.weight(1f)) { FormText("Max", max.value?.toString().orEmpty()) { t -> max.value = t.filter { it.isDigit() }.toIntOrNull() } }
    }
}

// The list items of the pull-to-refresh targeting body.

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.TargetingScreenTabs(
    companiesState: MutableState<List<SJ>?>,
    personasState: MutableState<List<SJ>?>,
    tabState: MutableState<String>,
) = with(TargetingScreenTabsItem(companiesState, personasState, tabState)) { Content() }

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.TargetingScreenSearch(searchState: MutableState<String>, tabState: MutableState<String>) =
    with(TargetingScreenSearchItem(searchState, tabState)) { Content() }

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.TargetingScreenFail(failureState: MutableState<String?>) =
    with(TargetingScreenFailureItem(failureState)) { Content() }

/** Nothing saved yet: a note and a button that seeds examples. */
@Composable
internal fun TargetingScreenEmpty(
    scope: kotlinx.coroutines.CoroutineScope,
    failureState: MutableState<String?>,
    companiesState: MutableState<List<SJ>?>,
    personasState: MutableState<List<SJ>?>,
    matchCountsState: MutableState<Map<String, SJ>>,
) {
    Column(Modifier.fillMaxWidth().padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        company.thetool.everything.ui.kit.EmptyNote(
            title = "No targeting yet",
            body = "Define the companies and personas you sell to. The agent reads this when it researches and drafts.",
        )
        // Seeding runs in the caller's scope, outside composition. It uses the same unchecked
        // widening of the match-count state as loadTargetingScreen.
        company.thetool.everything.ui.kit.OatButton(label = "Start with examples", onClick = {
            @Suppress("UNCHECKED_CAST")
            scope.launch { seedIcpAndReload(failureState, companiesState, personasState, matchCountsState as MutableState<Map<String, SJ>?>) }
        })
    }
}

/**
 * Draws only the pinned name cell, so no match counts are passed.
 */
@Composable
internal fun TargetingScreenCompanyColumns(company: SJ) = CompanyCell("name", company, emptyMap())

/**
 * Draws only the pinned name cell, so an empty company list is passed.
 */
@Composable
internal fun TargetingScreenPersonaColumns(persona: SJ) = PersonaCell("name", persona, emptyList())

/** Column headings after the pinned name column. */
@Composable
private fun RowScope.TargetingHeader(columns: List<Pair<String, Pair<String, Int>>>) {
    // Each entry is key, then heading and width. drop(1) skips the pinned name column. A width of
    // 140 gives a 140dp slot, and the 12dp padding inside it leaves 116dp for the heading.
    columns.drop(1).forEach { (_, c) ->
        Text(c.first, Modifier.width(c.second.dp).padding(horizontal = 12.dp), style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
    }
}

@Composable
internal fun RowScope.TargetingScreenCompanyHeader() = TargetingHeader(companyColumns)

@Composable
internal fun RowScope.TargetingScreenPersonaHeader() = TargetingHeader(personaColumns)

@Composable
internal fun RowScope.TargetingScreenCompanyRow(company: SJ, matchCountsState: MutableState<Map<String, SJ>>) {
    // Uses the same drop(1) and widths as TargetingHeader, so each cell lines up under its
    // heading. Every cell reads the current match counts.
    companyColumns.drop(1).forEach { (key, c) ->
        Box(Modifier.width(c.second.dp).padding(horizontal = 12.dp)) { CompanyCell(key, company, matchCountsState.value) }
    }
}

@Composable
internal fun RowScope.TargetingScreenPersonaRow(persona: SJ, companiesState: MutableState<List<SJ>?>) {
    // Each persona cell receives the current company list, or an empty list while companies are
    // not loaded.
    personaColumns.drop(1).forEach { (key, c) ->
        Box(Modifier.width(c.second.dp).padding(horizontal = 12.dp)) { PersonaCell(key, persona, companiesState.value.orEmpty()) }
    }
}
