/*
 * Renders the workflows list and a workflow's run history, plus the row composables both share and
 * a helper that opens the agent. The list screen keeps one WorkflowsModel whose search, status and
 * trigger filters are edited by the page bar and the filter sheet, and WorkflowsList reads them to
 * pick a skeleton, an intro, a no-match hint or the cards. The list loads through
 * WorkflowsModelLoadAction when the screen enters composition, each time WorkflowsModel.saves
 * changes, and on pull-to-refresh. The run history screen keeps the workflow and its runs in state
 * holders that WorkflowRunsLoadAction and WorkflowRunsRestoreAction write. Each run row expands in
 * place into StepRow entries, which stepLabel names.
 */
package company.thetool.everything.features.automation

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.Db
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.nav.PageCreate
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

/**
 * Builds the "/agent" route, adding a query parameter only for each argument that is set, always
 * in the order prompt, chat, send, context. Text values go through Uri.encode, so openAgent(prompt
 * = "hi there", autoSend = true) presents "/agent?prompt=hi%20there&send=1".
 */
fun AppNav.openAgent(prompt: String? = null, chat: String? = null, autoSend: Boolean = false, context: String? = null) {
    val params = buildList {
        prompt?.let { add("prompt=" + Uri.encode(it)) }
        chat?.let { add("chat=" + Uri.encode(it)) }
        if (autoSend) add("send=1")
        context?.let { add("context=" + Uri.encode(it)) }
    }
    // With no parameters the route stays a bare "/agent" with no trailing "?"; otherwise
    // joinToString adds the "?" once and puts "&" between the pairs.
    presentAgent("/agent" + if (params.isEmpty()) "" else params.joinToString("&", prefix = "?"))
}

// ─── Row primitives ───

@Composable
fun WorkflowStatusDot(status: String) {
    // The dot color comes from workflowStatusColor and the text from WorkflowsModel.statusLabel,
    // so both follow the same status string.
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(workflowStatusColor(status), CircleShape))
        Text(
            text = WorkflowsModel.statusLabel(status),
            style = Type.sans(size = 12.sp, color = Palette.ink.copy(alpha = 0.7f)),
        )
    }
}

// Only three status colors: active, paused, and a neutral gray for everything else.
@Composable
fun workflowStatusColor(s: String): Color = when (s) {
    "active" -> Palette.sage
    "paused" -> amberDot
    else -> Palette.ink.copy(alpha = 0.30f)
}

// ─── List screen (/workflows) ───

@Composable
fun WorkflowsScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val model = remember { WorkflowsModel() }
    // Kept as a state object rather than a delegate because it is handed to
    // WorkflowsScreenPullRefreshContent along with the model.
    val searching = remember { mutableStateOf(false) }
    var filtersOpen by remember { mutableStateOf(false) }

    // Posts a new workflow named "Untitled Workflow", reads the id from the response and opens
    // that workflow's editor. Any exception from the request or the parsing ends in an error
    // toast, and no route is opened.
    fun create() {
        scope.launch {
            try {
                val res = Api.postJson("/api/workflows", mapOf("name" to "Untitled Workflow"))
                val id = J(res)["id"].text.orEmpty()
                nav.open("/workflows/$id/edit")
            } catch (_: Exception) {
                Toasts.error("Failed to create workflow")
            }
        }
    }

    // The list loads when the screen enters composition and again on each builder save, so a save
    // landing after the list has loaded shows; otherwise it reloads through pull-to-refresh.
    val load = remember(model) { WorkflowsModelLoadAction(model) }
    // The saves counter is the effect key: each change cancels the running effect and starts a new
    // load.
    LaunchedEffect(WorkflowsModel.saves.intValue) { load() }
    // Hands create() to PageCreate as the action for the "New workflow" entry.
    PageCreate("New workflow", "workflows", run = { create() })

    // The search toggle clears model.search when it turns off, so a hidden search box doesn't keep
    // narrowing the list. The Filters action is shown as on while any status or trigger filter is
    // selected.
    Page(
        title = "Workflows",
        actions = listOf(
            PageBarAction(label = "Search workflows", icon = Icon.search,
                isOn = searching.value, run = { searching.value = !searching.value; if (!searching.value) model.search = "" }),
            PageBarAction(label = "Filters", icon = Icon.sliders,
                isOn = model.statuses.isNotEmpty() || model.triggers.isNotEmpty(),
                run = { filtersOpen = true }),
        ),
        extraActions = listOf(
            PageBarAction(label = "Build with agent", icon = Icon.sparkles, run = {
                nav.openAgent(
                    prompt = "Set up a workflow in everything for me, using the everything connector tools.\n\n" +
                        "Process: (1) call list_workflow_capabilities to see the trigger types, " +
                        "action types, condition/config shapes and my workspace's forms, sequences " +
                        "and teammates; (2) create_workflow; (3) set_workflow_nodes to build the " +
                        "steps, using condition nodes with met/not_met branches, delays and multiple " +
                        "actions as needed; (4) show me a short summary of what you built; (5) " +
                        "activate it with update_workflow({status:\"active\"}). If something I ask " +
                        "for isn't a curated action, use a run_tool step (check get_platform_action_schema for its arguments).\n\n" +
                        "Here's what I want the workflow to do:",
                    context = "/workflows",
                )
            }),
        ),
    ) { padding ->
        PullRefresh(onRefresh = { load() }, topInset = padding.calculateTopPadding()) {
            WorkflowsScreenPullRefreshContent(padding, nav, scope, model, searching)
        }
    }

    // The sheet stays open until either dismissal or the header's close button sets filtersOpen
    // back to false.
    if (filtersOpen) {
        StandardSheet(onDismiss = { filtersOpen = false }) {
            SheetHeader("Filters", onClose = { filtersOpen = false })
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(Metrics.gutter),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The four status options appear in a fixed order, and "deleted" is among them.
                // Their labels come from the same statusLabel used by the row dots.
                CheckGroup(
                    title = "Status",
                    options = listOf("active", "paused", "draft", "deleted").map { it to WorkflowsModel.statusLabel(it) },
                    selected = model.statuses,
                    onChange = { model.statuses = it },
                )
                // Trigger options follow WorkflowsModel.triggerOrder, and a trigger with no entry
                // in triggerLabels shows its raw key.
                CheckGroup(
                    title = "Trigger",
                    options = WorkflowsModel.triggerOrder.map { it to (WorkflowsModel.triggerLabels[it] ?: it) },
                    selected = model.triggers,
                    onChange = { model.triggers = it },
                )
            }
        }
    }
}

@Composable
private fun WorkflowsList(model: WorkflowsModel, nav: AppNav) {
    // The skeleton appears only before the first load finishes and while there are no rows, so a
    // refresh keeps the cards already shown.
    if (!model.loaded && model.rows.isEmpty()) {
        ListSkeleton()
        return
    }
    val counts = model.counts
    // The intro appears only when no workflow is active, paused or draft and no status or trigger
    // filter is set. A workspace whose only workflows are deleted still gets the intro. The search
    // text is not part of this check.
    if (counts.active + counts.paused + counts.draft == 0 && model.statuses.isEmpty() && model.triggers.isEmpty()) {
        EmptyTokens(
            line = "Define a trigger and its steps: the trigger fires only when its conditions pass, then the steps run in order, with delays and branches where you need them.",
            tokens = AreaModels.workflowEmptyTokens,
        )
        return
    }
    val rows = model.visible
    // Workflows exist but the filters hide all of them, so the action clears the search and both
    // filter sets together.
    if (rows.isEmpty()) {
        EmptyHint(
            "No matching workflows.",
            "Adjust your search or filters, or create a new workflow.",
            actionLabel = "Reset filters",
            onAction = { model.search = ""; model.statuses = emptySet(); model.triggers = emptySet() },
        )
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        contentPadding = PaddingValues(bottom = Metrics.rowPadBottomPx.dp),
    ) {
        // Rows are keyed by workflow id, so each item's composition follows its workflow when the
        // list order changes. The empty trailing lambda leaves the card's extra slot blank.
        items(rows, key = { it.id }) { row ->
            WorkflowCard(row, onClick = { nav.open("/workflows/${row.id}/edit") }) {}
        }
    }
}

/** A workflow list row: icon, name, trigger summary and status, then step/run counts and owner. */
@Composable
fun WorkflowCard(row: WorkflowRow, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Deleted workflows are drawn at half opacity. The outer gutter padding comes before the clip,
    // so it stays outside the card. The tap modifier comes after the clip, so the clickable area
    // is the rounded card, including its inner 16dp padding.
    Column(
        modifier = Modifier
            .padding(horizontal = Metrics.gutter)
            .fillMaxWidth()
            .alpha(if (row.deleted) 0.5f else 1f)
            .clip(ContinuousShape(Metrics.listCardRadius))
            .background(Palette.listCard)
            .tap(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.size(36.dp).background(Palette.oat, ContinuousShape(11.dp)),
                contentAlignment = Alignment.Center,
            ) {
                IconView(Icon.navWorkflows, 17.dp, tint = Palette.ink.copy(alpha = 0.75f))
            }
            Column(
                modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(row.name, style = Type.sans(size = 15.sp, weight = FontWeight.Medium, color = Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    row.triggerSummary,
                    style = Type.sans(size = 12.sp, color = Palette.ink.copy(alpha = 0.55f)),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The status dot sits in the top row after the text column, and the weighted column
            // pushes it to the right edge.
            Box(modifier = Modifier.padding(top = 8.dp)) { WorkflowStatusDot(row.listStatus) }
            // The caller's content goes at the end of the top row. The workflows list passes
            // nothing here.
            content()
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val meta = Type.sans(size = 12.sp, color = Palette.ink.copy(alpha = 0.55f))
            // The plural "s" is dropped only for exactly one, so 1 gives "1 step" and 0 gives "0
            // steps". The run count below follows the same rule.
            Text("${row.steps} step${if (row.steps == 1) "" else "s"}", style = meta)
            Text("${row.runs30d} run${if (row.runs30d == 1) "" else "s"} · 30d", style = meta)
            Spacer(Modifier.weight(1f))
            // The owner chip appears only when ownerName is present, and the Spacer pushes it to
            // the right.
            row.ownerName?.let { owner ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(owner, row.ownerAvatar, 18.dp, true)
                    Text(owner, style = meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

// ─── Run history ───

@Composable
fun WorkflowRunsScreen(id: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // The three states are kept as raw MutableState objects because the load and restore actions
    // write to them. The delegates below are only for reading them here.
    val workflowState = remember { mutableStateOf<J?>(null) }
    val runsState = remember { mutableStateOf<List<J>?>(null) }
    val restoringState = remember { mutableStateOf(false) }
    var workflow by workflowState
    val restoring by restoringState

    // Each fetch has its own runCatching, so a failed workflow lookup does not stop the runs from
    // loading, and the other way round; a failed refresh keeps the runs already shown.
    val load = remember(id) { WorkflowRunsLoadAction(id, workflowState, runsState) }

    // Keyed on id, so opening a different workflow's history cancels the old load and starts a new
    // one.
    LaunchedEffect(id) { load() }

    val w = workflow
    // No actions are shown until the workflow has loaded. A workflow with deleted_at set gets
    // Restore instead of Edit. Restore passes restoringState to the action, so the label reads
    // "Restoring..." while it runs.
    val actions: List<PageBarAction> = when {
        w == null -> emptyList()
        !w["deleted_at"].isNull -> listOf(
            PageBarAction(
                label = if (restoring) "Restoring..." else "Restore",
                icon = Icon.rotateCcw,
                run = { scope.launch { WorkflowRunsRestoreAction(restoringState, id, workflowState, runsState)(this) } },
            ),
        )
        else -> listOf(PageBarAction(label = "Edit", icon = Icon.edit, run = { nav.open("/workflows/$id/edit") }))
    }

    Page(title = "Run history", actions = actions) { padding ->
        PullRefresh(onRefresh = { load() }, topInset = padding.calculateTopPadding()) {
            // The content receives the current workflow snapshot and the runs state holder, so it
            // reads the runs as the load writes them.
            WorkflowRunsContent(padding, w, runsState)(this)
        }
    }
}

@Composable
internal fun RunsHeader(w: J, runs: List<J>?) {
    // deleted_at overrides the stored status, and a missing status counts as "draft".
    val status = if (!w["deleted_at"].isNull) "deleted" else w["status"].text ?: "draft"
    // Skipped runs don't count; before the runs load, the stored count is shown.
    val runCount = if (runs != null) {
        // For loaded runs with statuses completed, skipped and failed, the header shows "2 runs".
        runs.count { it["status"].text != "skipped" }
    } else {
        w["run_count"].int
    }
    Column(
        modifier = Modifier.padding(horizontal = Metrics.gutter).padding(top = 8.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(w["name"].text ?: "Untitled Workflow", style = Type.pageTitle, maxLines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val meta = Type.sans(size = 13.sp, color = Palette.ink.copy(alpha = 0.6f))
            WorkflowStatusDot(status)
            Text("·", style = meta)
            val triggerType = w["trigger_type"].text.orEmpty()
            // Uses the trigger's label when there is one, otherwise the raw trigger_type, which is
            // empty if the field is missing.
            Text(WorkflowsModel.triggerLabels[triggerType] ?: triggerType, style = meta, maxLines = 1)
            Text("·", style = meta)
            Text("$runCount run${if (runCount == 1) "" else "s"}", style = meta)
        }
        w["description"].text?.let {
            Text(it, style = Type.sans(size = 14.sp, color = Palette.ink.copy(alpha = 0.7f)), modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// Label and dot color for a run's status.
@Composable
private fun runStatus(s: String?): Pair<String, Color> = when (s) {
    "completed" -> "Done" to Palette.sage
    "failed" -> "Failed" to Color.Red
    "cancelled" -> "Cancelled" to Palette.ink.copy(alpha = 0.30f)
    "waiting" -> "Waiting" to amberDot
    "running" -> "Running" to amberDot
    "skipped" -> "Skipped" to Palette.ink.copy(alpha = 0.30f)
    else -> (s ?: "") to Palette.ink.copy(alpha = 0.30f)
}

/** A run: status pill, start time and step/failure summary, expandable
 *  in place to the run's steps. */
@Composable
internal fun WorkflowRunRow(r: J) {
    var expanded by remember { mutableStateOf(false) }
    val status = r["status"].text
    val (label, dotColor) = runStatus(status)
    val steps = r["steps"].array
    // Failed steps whose result is marked retrying are not counted as failures. StepRow colors
    // them amber instead of red.
    val failedCount = steps.count { it["status"].text == "failed" && !it["result"]["retrying"].bool }
    val startedAt = r["started_at"].date
    val completedAt = r["completed_at"].date
    // The duration is shown only when both timestamps exist, and whole units are cut off rather
    // than rounded. For example, 45s stays "45s", 125s becomes "2m" and 3725s becomes "1h 2m".
    val duration: String? = if (startedAt != null && completedAt != null) {
        val secs = ((completedAt.toEpochMilli() - startedAt.toEpochMilli()) / 1000).toInt()
        when {
            secs < 60 -> "${secs}s"
            secs >= 3600 -> "${secs / 3600}h ${(secs % 3600) / 60}m"
            else -> "${secs / 60}m"
        }
    } else null

    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // pressedScale 1 means the header only dims when pressed. It doesn't shrink. Each tap
        // gives a selection haptic and flips expanded.
        Row(
            modifier = Modifier.fillMaxWidth().tap(pressedScale = 1f, pressedAlpha = 0.7f, onClick = { Haptic.selection(); expanded = !expanded }),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconView(if (expanded) Icon.chevronDown else Icon.chevronRight, 12.dp, tint = Palette.ink.copy(alpha = 0.4f))
            DotPill(label, dotColor)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(startedAt?.let { AreaFormat.monthDayTime(it) } ?: "", style = Type.sans(size = 13.sp, color = Palette.ink))
                val reason = r["status_reason"].text
                // A skipped run that has a reason shows that reason in place of the step, failure
                // and duration line.
                if (status == "skipped" && reason != null) {
                    Text(reason, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Type.sans(size = 12.sp, color = Palette.ink.copy(alpha = 0.55f)))
                } else {
                    val meta = Type.sans(size = 12.sp, color = Palette.ink.copy(alpha = 0.55f))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${steps.size} step${if (steps.size == 1) "" else "s"}", style = meta)
                        if (failedCount > 0) Text("· $failedCount failed", style = meta.copy(color = Color.Red))
                        duration?.let { Text("· $it", style = meta) }
                    }
                }
            }
        }
        // When expanded, the row shows the status reason, then the error in red, then a note if no
        // steps ran, then one StepRow per step in order.
        AnimatedVisibility(expanded) {
            Column(modifier = Modifier.padding(start = 22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                r["status_reason"].text?.let {
                    Text(it, style = Type.sans(size = 13.sp, color = Palette.ink.copy(alpha = 0.6f)))
                }
                r["error"].text?.let {
                    Text(it, style = Type.sans(size = 13.sp, color = Color.Red))
                }
                // Skipped runs get no note here, because their reason is already shown above. A
                // running or waiting run with no steps yet says it is waiting, and any other
                // status says none ran.
                if (steps.isEmpty() && status != "skipped") {
                    Text(
                        if (status in setOf("running", "waiting")) "Waiting for the first step to run." else "No steps ran.",
                        style = Type.sans(size = 13.sp, color = Palette.ink.copy(alpha = 0.55f)),
                    )
                }
                steps.forEach { StepRow(it) }
            }
        }
    }
}

@Composable
private fun StepRow(s: J) {
    val status = s["status"].text.orEmpty()
    // The retrying check has to come before the plain "failed" case, or a retrying step would turn
    // red.
    val dotColor = when {
        status == "failed" && s["result"]["retrying"].bool -> amberDot
        status == "completed" -> Palette.sage
        status == "failed" -> Color.Red
        else -> Palette.ink.copy(alpha = 0.30f)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(top = 5.dp).size(8.dp).background(dotColor, CircleShape))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stepLabel(s),
                    style = Type.sans(size = 14.sp, color = Palette.ink.copy(alpha = if (status == "skipped") 0.55f else 0.9f)),
                    modifier = Modifier.weight(1f),
                )
                s["executed_at"].date?.let {
                    Text(AreaFormat.time(it), style = Type.sans(size = 11.sp, color = Palette.ink.copy(alpha = 0.45f)))
                }
            }
            s["error"].text?.let {
                Text(it, style = Type.sans(size = 12.sp, color = Color.Red), maxLines = 4)
            }
            // Only skipped steps show result.reason. Other steps show only their error, if they
            // have one.
            if (status == "skipped") {
                s["result"]["reason"].text?.let {
                    Text(it, style = Type.sans(size = 12.sp, color = Palette.ink.copy(alpha = 0.55f)))
                }
            }
        }
    }
}

// Display names for workflow action types.
private val actionLabels = mapOf(
    "create_task" to "Create task",
    "assign_owner" to "Assign teammate",
    "notify_team" to "Notify teammates",
    "send_email" to "Send email",
    "enroll_in_sequence" to "Add to sequence",
    "remove_from_sequences" to "Remove from sequences",
    "update_record" to "Update record",
    "log_activity" to "Log a note",
    "create_ticket" to "Create ticket",
    "enrich_phone" to "Find phone number",
    "verify_phone" to "Verify phone numbers",
    "send_x_dm" to "Send X DM",
    "publish_x_post" to "Publish X post",
    "webhook" to "Send webhook",
    "run_tool" to "Platform action",
)

/**
 * A condition step reads "Yes" only when branch_taken is "met", and any other value, including a
 * missing one, reads "No". Delays are shown in the largest whole unit, cut off rather than
 * rounded: 90 minutes becomes "1h", 1500 becomes "1d" and 2880 becomes "2d". For an action step
 * the label is the first one present of the result summary, "Ran" plus the tool name, the
 * actionLabels entry and the raw action type. A step with no action_type is labelled "Step".
 */
private fun stepLabel(s: J): String {
    val nt = s["node_type"].text
    return when (nt) {
        "condition" -> "Condition → " + if (s["branch_taken"].text == "met") "Yes" else "No"
        "delay" -> {
            val mins = s["result"]["delay_minutes"].int
            val d = when {
                mins >= 1440 -> "${mins / 1440}d"
                mins >= 60 -> "${mins / 60}h"
                else -> "${mins}m"
            }
            "Waited $d"
        }
        else -> {
            val actionType = s["action_type"].text
            if (actionType != null) {
                s["result"]["summary"].text
                    ?: s["result"]["tool"].text?.let { "Ran $it" }
                    ?: actionLabels[actionType] ?: actionType
            } else "Step"
        }
    }
}
