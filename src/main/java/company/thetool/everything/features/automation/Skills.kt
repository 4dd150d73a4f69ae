/*
 * Lists the user's skills with search, templates, an editor sheet and a delete dialog, and shows
 * one skill with its runs. State lives in MutableState objects that the screens create and hand to
 * helpers (loadSkills, runSkill, clone, the row and the editor), which write results back into
 * them. The list screen holds a nullable list that stays null until the first load finishes. Saves
 * and deletes update that list locally from the server's answer instead of refetching. Both "run
 * now" paths first record a run in the background and then open the agent at once with the skill's
 * instructions.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.coroutines.CancellationException

/** The skill being edited ([skill] null for a new one), optionally started from a [template]. */
data class SkillEditTarget(val skill: JsonValue?, val template: JsonValue?)

/** The rows of a list answer, whether bare or wrapped under [key]. */
private fun rowsOf(res: JsonElement, key: String): List<J> = J(res)[key].array.ifEmpty { J(res).array }

/**
 * On failure the list keeps its current value and a toast is shown.
 */
suspend fun loadSkills(skills: MutableState<List<JsonValue>>) {
    runCatching { skills.value = rowsOf(Api.getJson("/api/skills"), "skills") }
        .onFailure { Toasts.error("Couldn't load skills") }
}

/**
 * Template loading is silent: any failure gives an empty list, so the templates section simply has
 * nothing to show.
 */
private suspend fun loadSkillTemplates(): List<J> =
    runCatching { rowsOf(Api.getJson("/api/skills/templates"), "templates") }.getOrDefault(emptyList())

suspend fun loadSkillDetail(id: String, skill: MutableState<JsonValue?>, runs: MutableState<List<JsonValue>>) {
    // Reads the skill from a "skill" field when it isn't null, otherwise from the whole response.
    runCatching { skill.value = J(Api.getJson("/api/skills/$id")).let { it["skill"].takeUnless { s -> s.isNull } ?: it } }
        .onFailure { if (it is CancellationException) throw it; Toasts.error("Couldn't load skill") }
    runCatching { runs.value = rowsOf(Api.getJson("/api/skills/$id/runs"), "runs") }
        .onFailure { if (it !is CancellationException) Toasts.error("Couldn't load runs") }
}

/** Records a run of [skill], then hands its instructions to the agent, sent at once. */
fun runSkill(nav: AppNav, scope: CoroutineScope, skills: MutableState<List<JsonValue>>, skill: JsonValue) {
    // A skill without an id neither records a run nor opens the agent.
    val id = skill["id"].text ?: return
    scope.launch {
        // A failure to record the run is ignored; the list is reloaded either way.
        runCatching { Api.postJson("/api/skills/$id/runs", mapOf("status" to "opened")) }
        loadSkills(skills)
    }
    // This runs right after launching the coroutine above, without waiting for it, so the agent
    // opens while the run is still being recorded.
    nav.openAgent(prompt = skill["instructions"].string.orEmpty(), autoSend = true)
}

/** Saves a copy of the skill named "… (copy)" and adds it to the list. */
fun clone(scope: CoroutineScope, skills: MutableState<List<JsonValue>>, element: JsonElement) {
    val s = J(element)
    scope.launch {
        try {
            val body = mapOf(
                "name" to "${s["name"].text ?: "Skill"} (copy)",
                "description" to s["description"].string,
                "instructions" to s["instructions"].string.orEmpty(),
                "icon" to s["icon"].text,
                "icon_color" to s["icon_color"].text,
            )
            // Appends the server's answer to the current list instead of reloading it.
            skills.value = skills.value + J(Api.postJson("/api/skills", body))
            Toasts.show("Skill cloned")
        } catch (_: Exception) {
            Toasts.error("Failed to clone skill")
        }
    }
}

/** Creates the user's own skill from a template and opens it. */
fun use(scope: CoroutineScope, nav: AppNav, element: JsonElement) {
    val t = J(element)
    scope.launch {
        try {
            val body = mapOf(
                "name" to (t["name"].text ?: "Skill"),
                "description" to t["description"].string,
                "instructions" to t["instructions"].string.orEmpty(),
                "icon" to t["icon"].text,
                "icon_color" to t["icon_color"].text,
                "template_id" to t["id"].text,
            )
            // As with routines, a response without an id ends the coroutine without navigating or
            // showing a toast.
            val id = J(Api.postJson("/api/skills", body))["id"].text ?: return@launch
            nav.open("/skills/$id")
        } catch (_: Exception) {
            Toasts.error("Failed to add skill")
        }
    }
}

/** A skill row: glyph, name and description, with [actions] at the end. */
@Composable
fun SkillCard(skill: JsonValue, onClick: () -> Unit, actions: @Composable () -> Unit) {
    Row(
        Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth().clip(ContinuousShape(14.dp)).background(Palette.card)
            .tap(onClick = onClick).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Skills fall back to the skills navigation icon when they have no icon of their own.
        RoutineGlyph(skill["icon"].text, skill["icon_color"].text, size = 34.dp, icon = Icon.navSkills)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(skill["name"].text ?: "Untitled skill", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink), maxLines = 1)
            // The description line is left out entirely when the skill has no text description.
            skill["description"].text?.let {
                Text(it, maxLines = 2, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)))
            }
        }
        actions()
    }
}

/** A skill row (the list's [SkillItemContent]) whose menu edits the nullable list the pull-to-refresh body holds. */
@Composable
internal fun LazyItemScope.SkillCard(
    skill: JsonValue,
    nav: AppNav,
    scope: CoroutineScope,
    skills: MutableState<List<JsonValue>?>,
    editing: MutableState<SkillEditTarget?>,
    confirmDelete: MutableState<String?>,
) {
    // Remembered per state object, so recompositions reuse one adapter while changes to the list
    // still reach the screen's nullable state.
    val loaded = remember(skills) { LoadedSkills(skills) }
    // Passes the row as a one-item list and renders its index 0 inside this lazy item's scope.
    SkillItemContent(listOf(skill), nav, scope, loaded, editing, confirmDelete)(this, 0)
}

/** [skills] as the row's actions hold it: a list not loaded yet reads as empty. */
private class LoadedSkills(private val skills: MutableState<List<JsonValue>?>) : MutableState<List<JsonValue>> {
    /**
     * Reading a list that hasn't loaded yet gives an empty list. Writing stores straight into the
     * nullable state, so a clone made before loading produces a list holding only the copy.
     */
    override var value: List<JsonValue>
        get() = skills.value.orEmpty()
        set(v) { skills.value = v }
    /**
     * Destructuring gives the same read-through value and write-through setter as the property.
     */
    override fun component1() = value
    override fun component2(): (List<JsonValue>) -> Unit = { value = it }
}

@Composable
internal fun LazyItemScope.searchBar(searching: MutableState<Boolean>, search: MutableState<String>) =
    SkillsSearchHeader(searching, search)(this)

/**
 * Four placeholder rows while the skills load.
 */
@Composable
internal fun loadingState() = ListSkeleton(rows = 4)

@Composable
internal fun LazyItemScope.emptyState(editing: MutableState<SkillEditTarget?>) = SkillsEmptyState(editing)(this)

@Composable
internal fun templatesHeader() {
    Text("Start from a template", Modifier.padding(horizontal = Metrics.gutter, vertical = 4.dp),
        style = Type.sans(14.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.7f)))
}

// ─── List screen (/skills) ───

@Composable
fun SkillsScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Null means the first load hasn't finished; the empty-state and list items depend on telling
    // this apart from empty.
    val skills = remember { mutableStateOf<List<JsonValue>?>(null) }
    var templates by remember { mutableStateOf<List<J>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<SkillEditTarget?>(null) }
    val confirmDelete = remember { mutableStateOf<String?>(null) }

    suspend fun load() {
        // The loader fills a throwaway non-null state, and its result is copied in only when the
        // loader returns, so skills keeps its old value (null on first load) during the fetch.
        // Templates load after that, in sequence.
        val loaded = mutableStateOf<List<JsonValue>>(emptyList())
        SkillsLoader(loaded)()
        skills.value = loaded.value
        templates = loadSkillTemplates()
    }
    // Runs once; pull-to-refresh calls the same load.
    LaunchedEffect(Unit) { load() }

    val mine = skills.value.orEmpty()
    // The query is trimmed and lowercased, then matched as a substring of the lowercased name. For
    // example, " Acc " becomes "acc", which matches "Account research". A blank query shows every
    // skill, and skills without a name never match a non-empty query.
    val q = search.value.trim().lowercase()
    val visible = mine.filter { q.isEmpty() || (it["name"].text ?: "").lowercase().contains(q) }

    Page(
        title = "Skills",
        actions = listOf(PageBarAction(label = "Search skills", icon = Icon.search, isOn = searching.value,
            run = { searching.value = !searching.value; if (!searching.value) search.value = "" })),
        trailing = { SkillsAddButton(editing)() },
    ) { padding ->
        PullRefresh(onRefresh = { load() }, topInset = padding.calculateTopPadding()) {
            SkillsScreenBody(padding, mine, templates, visible, nav, scope, searching, search, skills, editing, confirmDelete)(this)
        }
    }

    // The editor sheet is shown while an edit target is set; closing it clears the target.
    editing.value?.let { target ->
        SkillEditorSheet(target, onClose = { editing.value = null }) { saved ->
            val id = saved["id"].text
            val list = skills.value.orEmpty()
            // An upsert by id: a saved skill whose id is already in the list replaces that row in
            // place; otherwise it is appended at the end.
            skills.value = if (list.any { it["id"].text == id }) list.map { if (it["id"].text == id) saved else it }
            else list + saved
        }
    }
    confirmDelete.value?.let { id ->
        ConfirmDeleteDialog("Delete this skill?", onDismiss = { confirmDelete.value = null }) {
            // The dialog closes before the request starts, so a failure reports only through the
            // toast.
            confirmDelete.value = null
            scope.launch {
                try {
                    Api.deleteJson("/api/skills/$id")
                    // The row is removed locally only after the server confirms the delete.
                    skills.value = skills.value.orEmpty().filterNot { it["id"].text == id }
                    Toasts.show("Skill deleted")
                } catch (_: Exception) {
                    Toasts.error("Failed to delete skill")
                }
            }
        }
    }
}

@Composable
private fun ConfirmDeleteDialog(title: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text("This can't be undone.") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Delete", color = Palette.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Name, description and instructions; saves a new skill or patches the edited one. */
@Composable
private fun SkillEditorSheet(target: SkillEditTarget, onClose: () -> Unit, onSaved: (J) -> Unit) {
    val scope = rememberCoroutineScope()
    // An edited skill takes priority over a template as the source for prefilling the fields. With
    // neither, all fields start empty.
    val src = target.skill ?: target.template
    var name by remember { mutableStateOf(src?.get("name")?.text.orEmpty()) }
    var description by remember { mutableStateOf(src?.get("description")?.string.orEmpty()) }
    var instructions by remember { mutableStateOf(src?.get("instructions")?.string.orEmpty()) }
    EditorSheet(
        title = if (target.skill == null) "New skill" else "Edit skill",
        onClose = onClose,
        action = Triple(Icon.check, "Save") {
            // A blank name stops the save with a toast and sends nothing.
            if (name.isBlank()) { Toasts.error("Give the skill a name"); return@Triple }
            // Name and description are trimmed; instructions are sent exactly as typed.
            val body = mapOf("name" to name.trim(), "description" to description.trim(), "instructions" to instructions)
            scope.launch {
                try {
                    val id = target.skill?.get("id")?.text
                    // With no existing id (a new skill, or one started from a template) this
                    // creates via POST; otherwise it PATCHes the edited skill.
                    val res = if (id == null) Api.postJson("/api/skills", body) else Api.patchJson("/api/skills/$id", body)
                    // The caller receives the saved skill before the sheet closes. On failure the
                    // sheet stays open with the user's input.
                    onSaved(J(res))
                    onClose()
                } catch (_: Exception) {
                    Toasts.error("Failed to save skill")
                }
            }
        },
    ) {
        LabeledField("Name", name, "e.g. Account research") { name = it }
        LabeledField("Description", description, "What it's for") { description = it }
        LabeledField("Instructions for the agent", instructions, "What the agent should do", minLines = 6) { instructions = it }
    }
}

// ─── Detail screen (/skills/<id>) ───

@Composable
fun SkillDetailScreen(id: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Keyed by id, so another skill starts empty. The editing and delete flags below are not
    // keyed.
    val skill = remember(id) { mutableStateOf<JsonValue?>(null) }
    val runs = remember(id) { mutableStateOf<List<JsonValue>>(emptyList()) }
    var editing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    LaunchedEffect(id) { SkillDetailLoader(id, skill, runs)(this) }

    val s = skill.value
    // Edit and Delete appear only once the skill has loaded.
    val actions = if (s == null) emptyList() else listOf(
        PageBarAction(label = "Edit", icon = Icon.edit, run = { editing = true }),
        PageBarAction(label = "Delete", icon = Icon.trash, run = { confirmDelete = true }),
    )
    Page(title = s?.get("name")?.text ?: "Skill", actions = actions) { padding ->
        SkillDetailLazyContent(padding, nav, id, scope, skill, runs)(this)
    }
    if (editing && s != null) {
        // The editor's saved result replaces the displayed skill directly, with no refetch.
        SkillEditorSheet(SkillEditTarget(s, null), onClose = { editing = false }) { skill.value = it }
    }
    if (confirmDelete) {
        ConfirmDeleteDialog("Delete this skill?", onDismiss = { confirmDelete = false }) {
            // The dialog is dismissed before the delete runs in the screen's scope.
            confirmDelete = false
            scope.launch { SkillDeleter(id, nav)(this) }
        }
    }
}

/**
 * Returns the header as lazy-item content for the detail list to place, rather than composing it
 * here.
 */
internal fun SkillDetailHeader(skill: JsonValue): @Composable LazyItemScope.() -> Unit = {
    Row(
        Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoutineGlyph(skill["icon"].text, skill["icon_color"].text, size = 48.dp, icon = Icon.navSkills)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(skill["name"].text ?: "Untitled skill", style = Type.sans(22.sp, FontWeight.Bold, Palette.ink))
            skill["description"].text?.let { Text(it, style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.6f))) }
        }
    }
}

internal fun SkillDetailActions(
    nav: AppNav,
    id: String,
    scope: CoroutineScope,
    skill: JsonValue,
    skillState: MutableState<JsonValue?>,
    runsState: MutableState<List<JsonValue>>,
): @Composable LazyItemScope.() -> Unit = {
    Row(Modifier.padding(horizontal = Metrics.gutter), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OatPill("Run now", Icon.play) {
            scope.launch {
                // Records the run in the background and then reloads the skill and its runs, so
                // the new run shows up. A failure to record the run is ignored.
                runCatching { Api.postJson("/api/skills/$id/runs", mapOf("status" to "opened")) }
                loadSkillDetail(id, skillState, runsState)
            }
            // Like runSkill, this opens the agent right away with the instructions auto-sent,
            // without waiting for the recording above.
            nav.openAgent(prompt = skill["instructions"].string.orEmpty(), autoSend = true)
        }
    }
}
