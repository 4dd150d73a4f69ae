/*
 * Shows and edits one plan and one plan template in Compose. PlanDetailScreen keeps a PlanModel
 * for the id and two pieces of state: the item being edited and the draft text. Tapping a title,
 * description, stage or "+" control sets both through startEdit, which opens the editor sheet.
 * Saving goes through PlanEditSaveAction into invokePlanDetailAction, which applies the draft to
 * the model and then clears both states. Stage cards and task lines read the model's steps and
 * tasks and call its delete and toggle methods directly, while PlanTemplateScreen loads its own
 * template, stages and tasks and renames the template with a PATCH.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.JsonNode
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.webCard
import kotlinx.coroutines.launch

/** Runs a plan-screen action: commits [text] as the pending inline edit, then clears both states. */
internal fun invokePlanDetailAction(
    function: () -> Any?,
    settings: JsonNode,
    model: PlanModel,
    text: String,
    editing: MutableState<*>,
    draft: MutableState<*>,
): Any? {
    (editing.value as? PlanModel.Edit)?.let { model.apply(it, text) }
    // The Edit was read from editing.value just above, so the order matters: clearing editing
    // first would make the apply do nothing. The parameter is star-projected and only allows
    // reads, so the cast is what allows writing null, which also closes the editor sheet.
    @Suppress("UNCHECKED_CAST")
    (editing as MutableState<Any?>).value = null
    // Resets the draft so no text from this edit stays in state once the sheet is gone.
    @Suppress("UNCHECKED_CAST")
    (draft as MutableState<Any?>).value = ""
    // The callback runs only after both states are cleared, and its result is passed back
    // unchanged; the screen's save passes a lambda returning Unit.
    return function()
}

/** The templates tab of the plans screen. */
@Composable
fun PlanTemplatesScreen() = PlansScreen("templates")

/** One plan: its status, stages with their steps and tasks, and the inline composer for new items. */
@Composable
fun PlanDetailScreen(id: String) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The model is remembered per id, so a new id builds a fresh PlanModel on the same coroutine
    // scope, while editing and draft below are not keyed and carry over.
    val model = remember(id) { PlanModel(id, scope) }
    // Null means no editor sheet; any Edit value makes the sheet at the end of this function
    // appear with a matching title.
    val editing = remember { mutableStateOf<PlanModel.Edit?>(null) }
    val draft = remember { mutableStateOf("") }

    // The first load runs once per id; pull to refresh calls model.load() directly instead.
    LaunchedEffect(id) { loadPlanModel(model) }

    // Sets the target before the text so the sheet opens already filled: new items pass nothing
    // and start blank, while renames pass the current value, for example the plan title string.
    fun startEdit(e: PlanModel.Edit, value: String = "") {
        editing.value = e
        draft.value = value
    }

    // Null both before loading finishes and when the plan does not exist; model.loaded tells the
    // two apart below.
    val plan = model.plan
    // While there is no plan the bar has no actions, so share, save as template and delete can
    // only run with a loaded plan.
    Page(
        title = plan?.get("title")?.text ?: "Plan",
        actions = if (plan == null) emptyList() else listOf(
            PageBarAction("Share portal link", Icon.link, onClick = { model.share(context) }),
            PageBarAction("Save as template", Icon.copy, onClick = { model.saveAsTemplate() }),
            PageBarAction("Delete plan", Icon.trash, destructive = true, onClick = { scope.launch { deletePlanAndGoBack(id, nav) } }),
        ),
    ) { padding ->
        PullRefresh(onRefresh = { model.load() }, topInset = padding.calculateTopPadding()) {
            // The loaded check comes first so an empty box shows during loading instead of a brief
            // "Plan not found".
            when {
                !model.loaded -> Box(Modifier.fillMaxSize())
                plan == null -> GrowthEmpty(icon = Icon.navPlans, title = "Plan not found", message = "It was removed or you don't have access to it.")
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(padding)
                        .padding(horizontal = Metrics.gutter).padding(top = 8.dp, bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        PlanGlyph(plan, model.company, 44.dp)
                        // Tapping anywhere in the title column opens a Title edit prefilled with
                        // the current title, or an empty string when it has none.
                        Column(Modifier.weight(1f).tap { startEdit(PlanModel.Edit.Title, plan["title"].str) }) {
                            Text(plan["title"].text ?: "Untitled plan", style = Type.sans(20.sp, FontWeight.SemiBold, Palette.ink))
                            model.company?.get("name")?.text?.let { Text(it, style = Type.sans(13.sp, color = Palette.secondary)) }
                        }
                    }
                    // A missing status is shown as "draft"; picking one patches only the status
                    // field.
                    FormChoice(PlanStatuses.all, plan["status"].text ?: "draft") { model.patchPlan(mapOf("status" to it)) }
                    // With no description the placeholder is drawn in the secondary colour;
                    // tapping either one edits the real value, which starts empty in that case.
                    Text(
                        plan["description"].text ?: "Add a description",
                        Modifier.fillMaxWidth().tap { startEdit(PlanModel.Edit.Description, plan["description"].str) },
                        style = Type.sans(14.sp, color = if (plan["description"].text == null) Palette.secondary else Palette.ink),
                    )
                    // Each stage card gets startEdit as its edit callback, so stage controls open
                    // the same sheet as the header does.
                    model.stages.forEach { stage ->
                        PlanStageCard(model, stage, onEdit = ::startEdit)
                    }
                    // Tasks that belong to no stage.
                    val loose = model.tasks.filter { it["stage_id"].text == null && it["step_id"].text == null }
                    // The card appears only when at least one task has neither stage_id nor
                    // step_id; tasks with a stage are drawn inside that stage's card instead.
                    if (loose.isNotEmpty()) Column(Modifier.webCard(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        GrowthSectionTitle("Other tasks")
                        loose.forEach { PlanTaskLine(model, it) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        company.thetool.everything.ui.kit.OatButton("Add stage", Icon.plus) { startEdit(PlanModel.Edit.NewStage) }
                        // This creates a task with neither stage nor step, the kind listed under
                        // "Other tasks".
                        company.thetool.everything.ui.kit.OatButton("Add task", Icon.plus) { startEdit(PlanModel.Edit.NewTask(null, null)) }
                    }
                }
            }
        }
    }

    // Drawn after Page so the sheet sits above the page, and it is shown for as long as editing
    // holds a value.
    editing.value?.let { e ->
        val title = when (e) {
            // Title, Description and NewStage are matched by equality and the rest by type because
            // they carry ids; the when covers every case so the compiler needs no else branch.
            PlanModel.Edit.Title -> "Plan title"
            PlanModel.Edit.Description -> "Description"
            is PlanModel.Edit.StageTitle -> "Stage name"
            is PlanModel.Edit.NewStep -> "New step"
            is PlanModel.Edit.NewTask -> "New task"
            PlanModel.Edit.NewStage -> "New stage"
        }
        // Dismissing clears only editing and leaves the draft, which the next startEdit
        // overwrites. Saving builds a PlanEditSaveAction from the current draft and calls it at
        // once, with SJ.NULL filling the settings slot.
        EditorSheet(title = title, onDismiss = { editing.value = null }, onSave = {
            PlanEditSaveAction({ Unit }, SJ.NULL, model, draft.value, editing, draft)()
        }) {
            // Only the plan title and stage names are single line; description, new step and new
            // task can wrap.
            LabeledField(title, draft.value, singleLine = e == PlanModel.Edit.Title || e is PlanModel.Edit.StageTitle) { draft.value = it }
        }
    }
}

/**
 * Lists a stage's steps, each followed by its tasks, then the stage's tasks that have no step,
 * followed by the add links.
 */
@Composable
private fun PlanStageCard(model: PlanModel, stage: SJ, onEdit: (PlanModel.Edit, String) -> Unit) {
    // The stage id as a string, compared against stage_id on steps and tasks below.
    val sid = stage["id"].str
    Column(Modifier.webCard(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GrowthSectionTitle(stage["title"].text ?: "Untitled stage") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The pencil opens a StageTitle edit prefilled with the stage name; the trash
                // beside it calls model.deleteStage straight away.
                Box(Modifier.size(28.dp).tap { onEdit(PlanModel.Edit.StageTitle(sid), stage["title"].str) }, contentAlignment = Alignment.Center) {
                    IconView(Icon.pencil, 14.dp, color = Palette.secondary)
                }
                Box(Modifier.size(28.dp).tap { model.deleteStage(sid) }, contentAlignment = Alignment.Center) {
                    IconView(Icon.trash, 14.dp, color = Palette.secondary)
                }
            }
        }
        // Steps keep the order of model.steps and are filtered again on every recomposition.
        model.steps.filter { it["stage_id"].str == sid }.forEach { step ->
            val stepId = step["id"].str
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(step["title"].str, Modifier.weight(1f), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                // A task added from a step's plus carries both the stage id and the step id.
                Box(Modifier.size(28.dp).tap { onEdit(PlanModel.Edit.NewTask(sid, stepId), "") }, contentAlignment = Alignment.Center) {
                    IconView(Icon.plus, 14.dp, color = Palette.secondary)
                }
                Box(Modifier.size(28.dp).tap { model.deleteStep(stepId) }, contentAlignment = Alignment.Center) {
                    IconView(Icon.trash, 14.dp, color = Palette.secondary)
                }
            }
            // Tasks are matched to a step by step_id alone.
            model.tasks.filter { it["step_id"].str == stepId }.forEach { PlanTaskLine(model, it) }
        }
        // Requiring no step_id keeps a task that has both ids from showing twice: it appears only
        // under its step.
        model.tasks.filter { it["stage_id"].str == sid && it["step_id"].text == null }.forEach { PlanTaskLine(model, it) }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Both links open the sheet for a new item in this stage with an empty draft; "+ Task"
            // passes no step.
            Text("+ Step", Modifier.tap { onEdit(PlanModel.Edit.NewStep(sid), "") }, style = Type.sans(13.sp, FontWeight.Medium, Palette.accent))
            Text("+ Task", Modifier.tap { onEdit(PlanModel.Edit.NewTask(sid, null), "") }, style = Type.sans(13.sp, FontWeight.Medium, Palette.accent))
        }
    }
}

@Composable
private fun PlanTaskLine(model: PlanModel, task: SJ) {
    // Either signal marks the task done, so a task with status "open" but a completed_at value
    // still shows as done.
    val done = !task["completed_at"].isNull || task["status"].text == "done"
    Row(Modifier.fillMaxWidth().padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The whole task row is passed to toggleTask, and the icon shows a check when done and a
        // plus when not.
        Box(Modifier.size(24.dp).tap { model.toggleTask(task) }, contentAlignment = Alignment.Center) {
            IconView(if (done) Icon.check else Icon.plus, 16.dp, color = if (done) Palette.accent else Palette.secondary)
        }
        Text(
            task["title"].str,
            Modifier.weight(1f),
            style = Type.sans(14.sp, color = if (done) Palette.secondary else Palette.ink)
                .copy(textDecoration = if (done) TextDecoration.LineThrough else null),
        )
        // Deletes by the task's id string.
        Box(Modifier.size(24.dp).tap { model.deleteTask(task["id"].str) }, contentAlignment = Alignment.Center) {
            IconView(Icon.x, 12.dp, color = Palette.secondary)
        }
    }
}

/** A plan template: its stages with their tasks. Deleting goes back to the list. */
@Composable
fun PlanTemplateScreen(id: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Stays null until the load finishes, and also when the server returns no template row.
    val template = remember { mutableStateOf<SJ?>(null) }
    val stages = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val tasks = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    // A non-null value is both the text being typed and the flag that shows the rename sheet.
    val renaming = remember { mutableStateOf<String?>(null) }

    // The three fetches run one after another, and loaded is set only once all three have
    // returned.
    suspend fun load() {
        // An empty result leaves the template null, which shows "Template not found".
        template.value = loadPlanTemplate(id).firstOrNull()
        stages.value = loadPlanTemplateStages(id)
        tasks.value = loadPlanTemplateTasks(id)
        loaded.value = true
    }
    LaunchedEffect(id) { load() }

    val t = template.value
    Page(
        title = t?.get("name")?.text ?: "Template",
        actions = if (t == null) emptyList() else listOf(
            PageBarAction("Rename", Icon.pencil, onClick = { renaming.value = t["name"].str }),
            PageBarAction("Use template", Icon.plus, onClick = { createPlan(scope, nav, id) }),
            PageBarAction("Delete template", Icon.trash, destructive = true, onClick = { scope.launch { deleteTemplate(nav, id) } }),
        ),
    ) { padding ->
        PullRefresh(onRefresh = { load() }, topInset = padding.calculateTopPadding()) {
            // Same order as the plan screen: a blank box until loaded, and only then the not-found
            // message.
            when {
                !loaded.value -> Box(Modifier.fillMaxSize())
                t == null -> GrowthEmpty(icon = Icon.navPlans, title = "Template not found", message = "It was removed or you don't have access to it.")
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(padding)
                        .padding(horizontal = Metrics.gutter).padding(top = 8.dp, bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The description is shown only when it has text.
                    t["description"].text?.let { Text(it, style = Type.sans(14.sp, color = Palette.secondary)) }
                    if (stages.value.isEmpty()) Text("No stages yet.", style = Type.sans(14.sp, color = Palette.secondary))
                    stages.value.forEach { stage ->
                        Column(Modifier.webCard(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The stage heading uses title, then name, then a fixed placeholder.
                            GrowthSectionTitle(stage["title"].text ?: stage["name"].text ?: "Untitled stage")
                            // Tasks are grouped under a stage by matching stage_id to the stage's
                            // id; each bullet shows the task's title, or else its name.
                            tasks.value.filter { it["stage_id"].str == stage["id"].str }.forEach { task ->
                                Text("• " + (task["title"].text ?: task["name"].str), style = Type.sans(14.sp, color = Palette.ink))
                            }
                        }
                    }
                }
            }
        }
    }

    // Save is disabled while the name is blank; the sheet stays open until a save succeeds or it
    // is dismissed.
    renaming.value?.let { name ->
        EditorSheet(title = "Rename template", onDismiss = { renaming.value = null }, canSave = name.isNotBlank(), onSave = {
            scope.launch {
                try {
                    // The name is trimmed before sending, so "  Q3 kickoff " is saved as "Q3
                    // kickoff".
                    SettingsHTTP.patch("/api/plan-templates/$id", mapOf("name" to name.trim()))
                    // The local copy changes only after the PATCH returns, so a failed request
                    // leaves the shown name as it was.
                    template.value = template.value?.with("name", name.trim())
                    // Closed only on success; on failure the typed name stays in the open sheet
                    // and a toast appears.
                    renaming.value = null
                } catch (e: Exception) {
                    GrowthToasts.show("Couldn't rename the template", true)
                }
            }
        }) {
            // Every keystroke writes renaming, which keeps the sheet open and holds the draft.
            LabeledField("Name", name) { renaming.value = it }
        }
    }
}
