package company.thetool.everything.features.automation

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.WorkflowBuilderModel.SaveState
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StatusPalette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// Visual workflow builder.
//
// One coherent canvas: the trigger card at the top, then the step chain as a
// vertical flow of cards. A condition node forks the flow — its "If met" /
// "Otherwise" arms render as their own nested branches, so branching is
// visible and mixable with straight steps.
//
// Everything hangs off one WorkflowBuilderModel. Tapping a step opens its
// editor sheet; the "+" placeholders on each branch open the node picker.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun WorkflowBuilderScreen(id: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // The model is keyed on id, so opening a different workflow builds a fresh model. Its scope is
    // this screen's composition scope, so its work stops when the screen leaves; a save still waiting is made then (flush).
    val model = remember(id) { WorkflowBuilderModel(id, scope) }
    // The node open in the editor, and the target branch (parent node id +
    // arm key, null parent = trunk) for the add-node picker.
    var editing by remember { mutableStateOf<WFNode?>(null) }
    var adding by remember { mutableStateOf<AddTarget?>(null) }
    var editingTrigger by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }

    // Runs once per id. A new id gets a new model (see above), and this load runs for it.
    LaunchedEffect(id) { model.load() }
    DisposableEffect(model) { onDispose { model.flush() } }

    val actions = listOf(
        PageBarAction("Runs", Icon.history, run = { nav.open("/workflows/$id") }),
    )

    // The page bar's own insets are kept, with 8dp extra at the top and 40dp at the bottom so the
    // last "Add step" slot clears the screen edge.
    Page(title = "Builder", actions = actions) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Metrics.gutter, end = Metrics.gutter, top = padding.calculateTopPadding() + 8.dp,
                bottom = padding.calculateBottomPadding() + 40.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The order matters: while loading, workflow is still null, so checking loaded first
            // shows a spinner instead of flashing "Workflow not found".
            when {
                !model.loaded -> item { CenteredProgress() }
                model.workflow == null -> item {
                    EmptyState(Icon.bolt, "Workflow not found", message = "It may have been deleted.")
                }
                else -> {
                    item {
                        // Compact, rename-on-tap header: status + save state,
                        // then break out the trigger and the step chain as
                        // visually-distinct sections.
                        BuilderHeader(model, onRename = { renaming = true })
                    }
                    item { TriggerCard(model) { editingTrigger = true } }
                    item {
                        // A null parent with arm "root" addresses the trunk. Every other branch is
                        // addressed by its condition's id plus "met" or "not_met".
                        Branch(
                            model = model,
                            parentId = null,
                            armKey = "root",
                            onEdit = { editing = it },
                            onAdd = { pid, arm -> adding = AddTarget(pid, arm) },
                        )
                    }
                }
            }
        }
    }

    // The condition editor gets trigger context plus AI outputs. Every other node type goes to the
    // generic step editor with members and sequences.
    editing?.let { node ->
        if (node.nodeType == "condition") {
            // AI output keys come from every "ai" node in the workflow, whatever its position
            // relative to this condition. Outputs without a text "key" are skipped.
            WFConditionEditor(
                node = node,
                triggerType = model.workflow?.get("trigger_type")?.text.orEmpty(),
                triggerConfig = model.workflow?.get("trigger_config") ?: J.Null,
                aiOutputKeys = model.nodes.filter { it.nodeType == "ai" }
                    .flatMap { it.cfg("outputs").array.mapNotNull { o -> o.get("key").text } },
                onClose = { editing = null },
                onPatch = { model.replace(it) },
            )
        } else {
            WFStepEditor(
                node = node,
                members = model.members,
                sequences = model.sequences,
                onClose = { editing = null },
                onPatch = { model.replace(it) },
            )
        }
    }
    if (editingTrigger) {
        WFTriggerEditor(
            triggerType = model.workflow?.get("trigger_type")?.text.orEmpty(),
            triggerConfig = model.workflow?.get("trigger_config") ?: J.Null,
            settings = model.workflow?.get("settings") ?: J.Null,
            onClose = { editingTrigger = false },
            onSave = { type, config, settings ->
                // The model keeps the saved workflow and shows its own toast when the save fails.
                scope.launch { saveWorkflowTrigger(model, type, config, settings) }
            },
        )
    }
    adding?.let { target ->
        WFAddSheet(
            onDismiss = { adding = null },
            onPick = { kind -> model.add(kind, target.parent, target.key) },
        )
    }
    if (renaming) {
        // This state lives only while the rename sheet is in the composition, so each reopening
        // starts the draft from the current model.name, and an abandoned draft is dropped.
        val draft = remember { mutableStateOf(model.name) }
        EditorSheet(
            title = "Workflow name",
            onDismiss = { renaming = false },
            action = Triple(Icon.check, "Save") {
                // A blank or whitespace-only name is ignored and the old name is kept, but the
                // sheet still closes. Only a non-empty name is written and saved.
                val n = draft.value.trim()
                if (n.isNotEmpty()) { model.name = n; model.scheduleSave() }
                renaming = false
            },
        ) {
            LabeledField("", draft.value, "Workflow name", onChange = { draft.value = it })
        }
    }
}

// ── Pieces ──────────────────────────────────────────────────────────────────

/** Compact builder header — status dot, the workflow name (tap to rename),
 *  and a quiet save indicator. */
@Composable
internal fun BuilderHeader(model: WorkflowBuilderModel, onRename: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tap the title to rename. The status and save state sit in a row
        // beneath it as a subdued caption.
        Text(
            model.name.ifEmpty { "Untitled workflow" },
            style = Type.sans(24.sp, FontWeight.Bold, Palette.ink),
            modifier = Modifier.tap(pressedScale = 1f, onClick = onRename),
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A workflow without a status text is shown as a draft.
            WorkflowStatusDot(model.workflow?.get("status")?.text ?: "draft")
            val caption = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.5f))
            when (model.saveState) {
                SaveState.Saving -> ShimmerLabel("Saving...")
                SaveState.Saved -> Text("Saved", style = caption)
                SaveState.Failed -> Text("Couldn't save", style = caption.copy(color = Palette.danger))
                // Before any save there is no caption, so the row holds only the status dot.
                SaveState.Idle -> Unit
            }
        }
    }
}

/** "Saving..." caption with a slow opacity pulse — the save indicator's
 *  in-flight state, so a rename/edit reads as actively working. */
@Composable
fun ShimmerLabel(text: String) {
    val t = rememberInfiniteTransition("shimmer")
    // Alpha swings 0.35 → 0.75 in 900ms and back the same way, a full pulse every 1.8s.
    val a by t.animateFloat(
        initialValue = 0.35f, targetValue = 0.75f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "a",
    )
    Text(text, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = a)))
}

/** The trigger as a compact summary card — "WHEN" + the trigger name + its
 *  config digest, tap to edit. Visually its own section above the chain. */
@Composable
internal fun TriggerCard(model: WorkflowBuilderModel, onClick: () -> Unit) {
    val type = model.workflow?.get("trigger_type")?.text.orEmpty()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(16.dp))
            .background(Palette.card)
            .tap(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier
                .size(38.dp)
                .background(Palette.oat, ContinuousShape(11.dp)),
            contentAlignment = Alignment.Center,
        ) { IconView(Icon.flame, 18.dp, tint = Palette.ink.copy(alpha = 0.7f)) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("WHEN", style = Type.sans(10.sp, FontWeight.SemiBold, color = Palette.ink.copy(alpha = 0.45f))
                .copy(letterSpacing = 0.8.sp))
            Text(
                WFLabels.trigger[type] ?: if (type.isEmpty()) "Choose a trigger" else AreaFormat.pretty(type),
                style = Type.sans(15.sp, FontWeight.Medium, Palette.ink),
            )
            Text(WFLabels.triggerSummary(type, model.workflow?.get("trigger_config") ?: J.Null),
                style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.45f)))
        }
        IconView(Icon.chevronRight, 12.dp, tint = Palette.ink.copy(alpha = 0.35f))
    }
}

/** One run of sibling steps. Renders step cards stacked with a condition's
 *  two arms nested directly beneath it, then an "Add step" placeholder at the
 *  end of the run. Recursion gives arbitrary nesting. */
@Composable
internal fun Branch(
    model: WorkflowBuilderModel,
    parentId: String?,
    armKey: String,
    onEdit: (WFNode) -> Unit,
    onAdd: (String?, String) -> Unit,
) {
    // Recursion: a condition renders its two arms through Arm, and each arm calls Branch again
    // with the condition's id as parent. Each level of nesting adds 18dp of indent.
    val steps = model.sequence(parentId, armKey)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        steps.forEachIndexed { i, node ->
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // index and count are positions within this sibling run only, so reordering never
                // crosses into another arm or the trunk.
                StepCard(model, node, index = i, count = steps.size, onEdit = onEdit)
                if (node.nodeType == "condition") {
                    // The fork: its two arms render nested directly beneath
                    // the condition.
                    Arm(model, node, "met", "If met", onEdit, onAdd)
                    Arm(model, node, "not_met", "Otherwise", onEdit, onAdd)
                }
            }
        }
        // The trunk's placeholder is a full-width "Add step" slot; a branch
        // arm gets a quiet inline "+ Add" chip instead.
        if (parentId == null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(ContinuousShape(12.dp))
                    .background(Palette.field)
                    .tap(onClick = { onAdd(parentId, armKey) }),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                IconView(Icon.plus, 13.dp, tint = Palette.ink.copy(alpha = 0.6f))
                Spacer(Modifier.width(6.dp))
                Text("Add step", style = Type.sans(13.sp, FontWeight.Medium, color = Palette.ink.copy(alpha = 0.6f)))
            }
        } else {
            Row(
                modifier = Modifier
                    .tap(onClick = { onAdd(parentId, armKey) })
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                IconView(Icon.plus, 11.dp, tint = Palette.ink.copy(alpha = 0.45f))
                Text("Add", style = Type.sans(12.sp, FontWeight.Medium, color = Palette.ink.copy(alpha = 0.45f)))
            }
        }
    }
}

/** A condition arm — an indented lane with a coloured label dot, then its
 *  own branch (which can itself fork again). */
@Composable
private fun Arm(
    model: WorkflowBuilderModel,
    node: WFNode,
    armKey: String,
    label: String,
    onEdit: (WFNode) -> Unit,
    onAdd: (String?, String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(start = 18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                Modifier
                    .size(6.dp)
                    .background(
                        if (armKey == "met") StatusPalette.success else Palette.ink.copy(alpha = 0.3f),
                        CircleShape,
                    ),
            )
            Text(label, style = Type.sans(12.sp, FontWeight.Medium, color = Palette.ink.copy(alpha = 0.6f)))
        }
        Branch(model, node.id, armKey, onEdit, onAdd)
    }
}

/** A compact step card — icon chip, human label and a short config summary.
 *  Tapping opens the editor sheet; its menu offers edit, move and delete. */
@Composable
private fun StepCard(
    model: WorkflowBuilderModel,
    node: WFNode,
    index: Int,
    count: Int,
    onEdit: (WFNode) -> Unit,
) {
    val menuOpen = remember { mutableStateOf(false) }
    // Move and delete permissions come from the model for each node, so some steps may show only
    // "Edit".
    val canMove = model.canMove(node)
    val canRemove = model.canRemove(node)
    GlassMenu(
        modifier = Modifier.fillMaxWidth(),
        state = menuOpen,
        onDismiss = { onEdit(node) },
        label = {
            // Visually distinct step cards: a real hairline outline so each step
            // reads as its own object in the chain, not a flat stack of rows.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Palette.hairline, ContinuousShape(14.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    Modifier
                        .size(34.dp)
                        .background(Palette.oat, ContinuousShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) { IconView(WFLabels.icon(node), 16.dp, tint = Palette.ink.copy(alpha = 0.7f)) }

                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(node.label, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        WFLabels.summary(node, model.members),
                        style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
        content = {
            item("Edit", Icon.edit) { onEdit(node) }
            if (canMove) {
                // The first step gets no "Move up" and the last no "Move down". A run with a
                // single step offers neither, even when canMove is true.
                if (index > 0) item("Move up", Icon.chevronUp) { model.move(node, -1) }
                if (index < count - 1) item("Move down", Icon.chevronDown) { model.move(node, 1) }
            }
            if (canRemove) item(
                if (node.nodeType == "condition") "Delete with its arms" else "Delete step",
                Icon.trash, destructive = true,
            ) { model.remove(node) }
        },
    )
}

/** Grouped node picker — Flow / Records / Outreach / Team / Advanced. Each
 *  row maps to a starter node the model inserts into the target branch. */
@Composable
private fun WFAddSheet(onDismiss: () -> Unit, onPick: (WFAddKind) -> Unit) {
    // List order is display order, both for the groups and for the rows within each group.
    val groups = listOf(
        "Flow" to listOf(
            Triple(WFAddKind("delay"), "Wait / Delay", Icon.clock),
            Triple(WFAddKind("condition"), "Condition (if / otherwise)", Icon.filter),
            Triple(WFAddKind("ai"), "AI step", Icon.sparkles),
        ),
        "Records" to listOf(
            Triple(WFAddKind("action", "create_task"), "Create task", Icon.tasks),
            Triple(WFAddKind("action", "log_activity"), "Log a note", Icon.edit),
            Triple(WFAddKind("action", "create_ticket"), "Create ticket", Icon.navTickets),
            Triple(WFAddKind("action", "update_record"), "Update record", Icon.edit),
            Triple(WFAddKind("action", "enrich_phone"), "Find phone number", Icon.phone),
            Triple(WFAddKind("action", "verify_phone"), "Verify phone numbers", Icon.checkCheck),
        ),
        "Outreach" to listOf(
            Triple(WFAddKind("action", "send_email"), "Send email", Icon.mail),
            Triple(WFAddKind("action", "enroll_in_sequence"), "Add to sequence", Icon.navSequences),
            Triple(WFAddKind("action", "remove_from_sequences"), "Remove from sequences", Icon.minus),
            Triple(WFAddKind("action", "send_x_dm"), "Send X DM", Icon.brandX),
            Triple(WFAddKind("action", "publish_x_post"), "Publish X post", Icon.brandX),
        ),
        "Team" to listOf(
            Triple(WFAddKind("action", "notify_team"), "Notify teammates", Icon.bell),
            Triple(WFAddKind("action", "assign_owner"), "Assign teammate", Icon.user),
        ),
        "Advanced" to listOf(
            Triple(WFAddKind("action", "webhook"), "Send webhook", Icon.link),
            Triple(WFAddKind("action", "run_tool"), "Run a tool", Icon.wrench),
        ),
    )
    StandardSheet(onDismiss) {
        SheetHeader("Add a step", onClose = onDismiss)
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = Metrics.gutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            for ((title, rows) in groups) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    GroupLabel(title)
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(ContinuousShape(14.dp))
                            .background(Palette.card),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        rows.forEachIndexed { i, (kind, label, icon) ->
                            if (i > 0) Hairline(Modifier.padding(start = 48.dp))
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .height(48.dp)
                                    .tap(pressedScale = 1f, pressedAlpha = 0.6f, onClick = { Haptic.selection(); onPick(kind); onDismiss() })
                                    .padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                                    IconView(icon, 16.dp, tint = Palette.ink.copy(alpha = 0.7f))
                                }
                                Text(label, style = Type.sans(15.sp, color = Palette.ink))
                            }
                        }
                    }
                }
            }
        }
    }
}
