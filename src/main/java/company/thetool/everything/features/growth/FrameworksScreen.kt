/*
 * Lists frameworks by kind and edits one at a time. FrameworksScreen remembers the chosen kind in
 * preferences under "frameworks.kind", fills its rows through loadFrameworksInto, and opens
 * FrameworkCreateSheet, whose create action reloads the list and pushes the new framework's route.
 * FrameworkDetailScreen loads one framework into separate states and records their joined snapshot
 * as the saved baseline. It then streams every later snapshot to FrameworkDetailAutoSaver,
 * together with those states and the pending save job. Both screens open the agent with a
 * URL-encoded prompt built by FrameworkBrief.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PageTitle
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SkelCardList
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Framework kinds as (value, tab label). */
internal val frameworkKinds = listOf(
    "copywriting" to "Copywriting",
    "sales" to "Sales",
)

/** The line under "No … frameworks yet", per kind. */
internal val frameworkBlurbs = mapOf(
    "copywriting" to "Structures for writing copy, such as AIDA or PAS, with an example in your voice.",
    "sales" to "Methodologies for running a deal, from discovery to close.",
)

/** The framework rows, newest list from the server; an unreadable answer leaves the rows as they were. */
internal suspend fun load(rows: MutableState<List<SJ>>) {
    // A null answer returns here, so a failed request keeps the rows already shown.
    val res = SettingsHTTP.tryGet("/api/frameworks") ?: return
    // Takes the "frameworks" array of the answer, or the answer read as an array when that is
    // empty, so both a wrapped list and a bare list load.
    rows.value = res["frameworks"].array.ifEmpty { res.array }
}

/** Starts the create call from the new-framework sheet. */
internal fun onSaveClicked(
    scope: CoroutineScope,
    name: MutableState<String>,
    summary: MutableState<String>,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
    source: MutableState<String>,
    type: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // Does nothing while a save is running or the name is blank, so a double tap starts only one
    // create.
    if (saving.value || name.value.isBlank()) return
    // createFramework takes the same states in its own parameter order, not this function's.
    scope.launch { createFramework(onDismiss, onCreated, saving, name, summary, source, type) }
}

@Composable
fun FrameworksScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Starts from the kind stored in preferences, or "copywriting" when none is stored or reading
    // fails; runCatching keeps a preferences failure from breaking the screen. A stored kind that
    // is not in frameworkKinds is kept as is.
    val kind = remember {
        mutableStateOf(runCatching { EverythingApp.prefs.getString("frameworks.kind", null) }.getOrNull() ?: frameworkKinds.first().first)
    }
    // Null means not loaded yet, as opposed to loaded and empty.
    val rows = remember { mutableStateOf<List<SJ>?>(null) }
    val creating = remember { mutableStateOf(false) }

    // Loads into a scratch state seeded with the current rows, then publishes it in one
    // assignment. The scratch state always holds a list, so after the first reload rows is never
    // null again; if nothing arrives, null becomes an empty list.
    suspend fun reload() {
        val loaded = mutableStateOf(rows.value.orEmpty())
        loadFrameworksInto(loaded)
        rows.value = loaded.value
    }
    // Runs once, on first composition; pull to refresh and a finished create call reload again.
    LaunchedEffect(Unit) { reload() }

    // The tab label of the kind, or the raw kind value when it is not in frameworkKinds; this is
    // what the agent prompt receives.
    val kindLabel = frameworkKinds.firstOrNull { it.first == kind.value }?.second ?: kind.value
    // Choosing a kind updates the screen at once and stores it with apply, which writes in the
    // background. A failed write is swallowed, and the choice then lasts only in memory.
    val switcher = PageBarSwitcher(
        frameworkKinds.map { PageBarSwitcher.Option(id = it.first, label = it.second) },
        kind.value,
        "Frameworks",
        onSelect = {
            kind.value = it
            runCatching { EverythingApp.prefs.edit().putString("frameworks.kind", it).apply() }
        },
    )
    // "Write the examples" URL-encodes the prompt in UTF-8, so spaces and punctuation survive in
    // the query string.
    Page(
        title = "Frameworks",
        actions = listOf(
            PageBarAction("New framework", Icon.plus, onClick = { creating.value = true }),
            PageBarAction("Write the examples", Icon.sparkles, onClick = { nav.open("/agent?prompt=" + java.net.URLEncoder.encode(FrameworkBrief.library(kindLabel), "UTF-8")) }),
        ),
    ) { padding ->
        PullRefresh(onRefresh = { reload() }, topInset = padding.calculateTopPadding()) {
            // The list receives the rows and the selected kind and draws from them.
            FrameworksList(padding, switcher, kindLabel, nav, rows, kind)
        }
    }

    // The sheet starts from the current kind. After a create, the list reloads in the screen's
    // scope, and the detail route is pushed only for a non-empty id.
    if (creating.value) {
        FrameworkCreateSheet(
            kind = kind.value,
            onDismiss = { creating.value = false },
            onCreated = { id ->
                scope.launch { reload() }
                if (id.isNotEmpty()) nav.push("/frameworks/$id")
            },
        )
    }
}

@Composable
internal fun FrameworkCreateSheet(kind: String, onDismiss: () -> Unit, onCreated: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val summary = remember { mutableStateOf("") }
    val source = remember { mutableStateOf("") }
    // Preset to the list's kind and changeable inside the sheet.
    val type = remember { mutableStateOf(kind) }
    val saving = remember { mutableStateOf(false) }
    // Remembered once per sheet; it is given the state holders themselves rather than their
    // current values.
    val save = remember { FrameworkCreateSheetAction(scope, name, summary, onDismiss, onCreated, source, type, saving) }
    // canSave asks for a non-blank name, the same rule onSaveClicked enforces.
    EditorSheet(title = "New framework", onDismiss = onDismiss, saving = saving.value, canSave = name.value.isNotBlank(), saveLabel = "Create", onSave = save) {
        LabeledField("Name", name.value, "e.g. AIDA") { name.value = it }
        LabeledField("Summary", summary.value, "One line on what it is for", singleLine = false) { summary.value = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Kind", Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
            // KindMenu returns a composable that is called at once with (); SourceField below
            // works the same way.
            KindMenu(type)()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Source", Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
            SourceField(source)()
        }
    }
}

/**
 * The list's page title with the kind switcher attached.
 */
@Composable
internal fun FrameworksTitle(switcher: PageBarSwitcher) = PageTitle(title = "Frameworks", switcher = switcher)

/**
 * Five placeholder cards.
 */
@Composable
internal fun FrameworksSkeleton() = SkelCardList(rows = 5)

/** A framework in the list: name, summary and, when it has none yet, a note that the example is missing. */
@Composable
internal fun FrameworkCard(framework: SJ, onClick: () -> Unit) {
    // The row sits inside the page gutter, and the column takes the width that is left over.
    GrowthListRow(modifier = Modifier.padding(horizontal = Metrics.gutter), onClick = onClick) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The name uses str, so a missing name gives an empty line. The summary uses text, so
            // a missing summary shows no line at all.
            Text(framework["name"].str, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            framework["summary"].text?.let { Text(it, style = Type.sans(13.sp, color = Palette.secondary), maxLines = 2, overflow = TextOverflow.Ellipsis) }
            // The note shows when the example's text is null.
            if (framework["example"].text == null) Text("No example yet", style = Type.sans(12.sp, color = Palette.secondary))
        }
    }
}

/** One framework: every field edits in place and saves itself 700 ms after the last change. */
@Composable
fun FrameworkDetailScreen(id: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val loaded = remember { mutableStateOf(false) }
    val missing = remember { mutableStateOf(false) }
    // The snapshot last taken as saved, first set right after loading.
    val saved = remember { mutableStateOf("") }
    // The save that is pending, if any, handed to the auto saver.
    val saveJob = remember { mutableStateOf<Job?>(null) }
    // A status line shown above the fields when it is not empty.
    val status = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val summary = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val example = remember { mutableStateOf("") }
    val source = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf(frameworkKinds.first().first) }
    val visibility = remember { mutableStateOf("private") }
    val categories = remember { mutableStateOf<List<String>>(emptyList()) }

    // Joins the categories with U+0001 and then every edited value with U+0000, so the string
    // changes whenever any field does. For example, name "AIDA" with categories ["a","b"] gives
    // "AIDA", U+0000, …, U+0000, "a", U+0001, "b".
    fun snapshot() = listOf(name.value, summary.value, description.value, example.value, source.value, kind.value, visibility.value, categories.value.joinToString("\u0001")).joinToString("\u0000")

    // The answer may wrap the framework under "framework" or be the framework itself. A failed
    // request, or an answer without "id", shows the not-found state. Missing text fields load as
    // "", a missing kind keeps the default, a missing visibility becomes "private", and categories
    // keep only text entries. saved is set last so the baseline matches the loaded values, and
    // loaded turns true in both cases.
    LaunchedEffect(id) {
        val res = SettingsHTTP.tryGet("/api/frameworks/$id")
        val f = res?.let { if (it["framework"].exists) it["framework"] else it }
        if (f == null || !f["id"].exists) {
            missing.value = true
        } else {
            name.value = f["name"].str
            summary.value = f["summary"].str
            description.value = f["description"].str
            example.value = f["example"].str
            source.value = f["source"].str
            kind.value = f["kind"].text ?: kind.value
            visibility.value = f["visibility"].text ?: "private"
            categories.value = f["category"].array.mapNotNull { it.text }
            saved.value = snapshot()
        }
        loaded.value = true
    }
    // snapshotFlow sends the current snapshot when collection starts and again whenever a state it
    // reads changes, so the auto saver sees the values both before and after loading. It also
    // receives loaded and saved. This effect runs alongside the load above.
    LaunchedEffect(id) {
        snapshotFlow { snapshot() }.collect(
            FrameworkDetailAutoSaver(scope, loaded, saved, name, saveJob, status, id, summary, description, example, source, kind, visibility, categories),
        )
    }

    // The title falls back to "Framework" while the name is empty, and actions show only once a
    // framework has loaded.
    Page(
        title = name.value.ifEmpty { "Framework" },
        actions = if (!loaded.value || missing.value) emptyList() else listOf(
            PageBarAction("Write the example", Icon.sparkles, onClick = { nav.open("/agent?prompt=" + java.net.URLEncoder.encode(FrameworkBrief.example(id, name.value), "UTF-8")) }),
            PageBarAction("Delete", Icon.trash, destructive = true, onClick = { scope.launch { deleteFramework(id, nav) } }),
        ),
    ) { padding ->
        when {
            // An empty box while loading.
            !loaded.value -> Box(Modifier.fillMaxSize())
            missing.value -> GrowthEmpty(icon = Icon.navFrameworks, title = "Framework not found", message = "It was removed or you don't have access to it.")
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(padding)
                    .padding(horizontal = Metrics.gutter).padding(top = 8.dp, bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Shown above the fields only when there is a status to report.
                if (status.value.isNotEmpty()) Text(status.value, style = Type.sans(12.sp, color = Palette.secondary))
                LabeledField("Name", name.value) { name.value = it }
                LabeledField("Summary", summary.value, singleLine = false) { summary.value = it }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Kind", Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
                    KindMenu(kind)()
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Visibility", Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
                    VisibilityMenu(visibility)()
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Source", Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
                    SourceField(source)()
                }
                // Categories are edited as tags, and the same state is passed to
                // FrameworkCategoriesText.
                FormTags("Add a category", categories.value) { categories.value = it }
                FrameworkCategoriesText(categories)()
                // Each area writes straight into its state, which changes the snapshot and so
                // reaches the auto saver.
                FormArea("Description", description.value) { description.value = it }
                FormArea("Example", example.value) { example.value = it }
            }
        }
    }
}
