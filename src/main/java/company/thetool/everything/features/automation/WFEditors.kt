/*
 * Draws the workflow builder's editing sheets in Compose: the step long-press menu, the trigger
 * sheet, the step sheet and the condition sheet. Each sheet copies what it is given into
 * remembered state and edits that draft as the user types. It hands the draft back through onSave
 * or onPatch only when the check action is tapped, then closes, so closing without saving drops
 * every edit. The trigger sheet also loads its option lists (forms, deal stages, custom fields) in
 * effects keyed by the trigger type and the entity. The wfTrigger* functions are thin
 * pass-throughs over that sheet's config, settings and option states.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.MenuScope
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.util.TimeZone
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A starter node for the add-step picker: a node type and, for actions, the action type. */
data class WFAddKind(val nodeType: String, val actionType: String? = null)

/** Where a builder node sits: its id, its parent and the parent's arm. */
data class NodeRef(val id: String, val parentId: String?, val branchKey: String?)

/** The step menu: edit, move within its run, delete. */
internal fun workflowMenuAction(
    first: Boolean,
    position: Int,
    count: Int,
    last: Boolean,
    node: WFNode,
    onSelect: (NodeRef) -> Unit,
    model: WorkflowBuilderModel,
    scope: MenuScope,
) {
    /**
     * The header counts from 1, so position 0 of 3 reads "Step 1 of 3".
     */
    scope.section("Step ${position + 1} of $count")
    /**
     * Edit hands back the node's id together with its parent and arm, so the caller can find the
     * node in the tree.
     */
    scope.item("Edit", Icon.edit) { onSelect(NodeRef(node.id, node.parentId, node.branchKey)) }
    /**
     * Move items appear only when the model allows moving. first and last then hide the direction
     * that would leave the run, so the top step offers only "Move down" and the bottom step only
     * "Move up".
     */
    if (model.canMove(node)) {
        if (!first) scope.item("Move up", Icon.chevronUp) { model.move(node, -1) }
        if (!last) scope.item("Move down", Icon.chevronDown) { model.move(node, 1) }
    }
    /**
     * Delete is offered only when model.canRemove(node) holds, and it is drawn as destructive.
     */
    if (model.canRemove(node)) scope.item("Delete step", Icon.trash, destructive = true) { model.remove(node) }
}

// ── Trigger editor state access (config, settings and the option sources) ──

internal fun wfTriggerCj(c: MutableState<JsonObject>, key: String): J = cj(c, key)
internal fun wfTriggerSetC(c: MutableState<JsonObject>, key: String, value: JsonElement?) = setC(c, key, value)
internal fun wfTriggerStrings(c: MutableState<JsonObject>, key: String): Set<String> = strings(c, key)
/**
 * Getters return the state's current object, and setters replace it whole by assigning value,
 * which is what makes Compose recompose the readers.
 */
internal fun wfTriggerConfig(c: MutableState<JsonObject>): JsonObject = c.value
internal fun wfTriggerSetConfig(c: MutableState<JsonObject>, value: JsonObject) { c.value = value }
internal fun wfTriggerSettings(s: MutableState<JsonObject>): JsonObject = s.value
internal fun wfTriggerSetSettings(s: MutableState<JsonObject>, value: JsonObject) { s.value = value }
internal fun wfTriggerForms(forms: MutableState<List<WFOption>>): List<WFOption> = forms.value
internal fun wfTriggerStages(stages: MutableState<List<WFOption>>): List<WFOption> = stages.value
internal fun wfTriggerCustomWatch(fields: MutableState<List<WFOption>>): List<WFOption> = fields.value
/**
 * These editor-prefixed names call the same functions as wfTriggerCj, wfTriggerSetC,
 * wfTriggerStrings, wfTriggerConfig and wfTriggerSetConfig.
 */
internal fun wfTriggerEditorField(c: MutableState<JsonObject>, key: String): J = cj(c, key)
internal fun wfTriggerEditorSetField(c: MutableState<JsonObject>, key: String, value: JsonElement?) = setC(c, key, value)
internal fun wfTriggerEditorStrings(c: MutableState<JsonObject>, key: String): Set<String> = strings(c, key)
internal fun wfTriggerEditorConfig(c: MutableState<JsonObject>): JsonObject = c.value
internal fun wfTriggerEditorSetConfig(c: MutableState<JsonObject>, value: JsonObject) { c.value = value }

/** Switching the trigger type starts a fresh config, seeded with the type's entity if it has one. */
internal fun setType(t: MutableState<String>, c: MutableState<JsonObject>, type: String) {
    // Picking the type that is already selected returns here, so its filters are kept; only a real
    // change wipes the config.
    if (t.value == type) return
    t.value = type
    // The entity comes from the type's WFTriggerDefs entry. A type with no entry, or an entry with
    // no entity, gets an empty config.
    val entity = WFTriggerDefs.triggers.firstOrNull { it.value == type }?.entity
    c.value = if (entity != null) jobj("entity" to js(entity)) else jobj()
}

/**
 * The status and stage change triggers share the From/To editor, the change-only condition
 * operators and the per-record repeat settings.
 */
private val stageTriggers = setOf("contact_status_changed", "company_status_changed", "deal_stage_changed", "ticket_stage_changed")

/** The trigger sheet: type, its filters, and the per-record repeat settings. Save hands all three back. */
@Composable
fun WFTriggerEditor(
    triggerType: String,
    triggerConfig: J,
    settings: J,
    onClose: () -> Unit,
    onSave: (String, JsonObject, JsonObject) -> Unit,
) {
    // None of these remember calls has a key, so the drafts are seeded once from the arguments.
    // New arguments passed while the sheet stays open are ignored.
    val t = remember { mutableStateOf(triggerType) }
    val c = remember { mutableStateOf(triggerConfig.jsonObject) }
    val s = remember { mutableStateOf(settings.jsonObject) }
    // The option lists start empty and are filled by the effects below.
    val forms = remember { mutableStateOf<List<WFOption>>(emptyList()) }
    val stages = remember { mutableStateOf<List<WFOption>>(emptyList()) }
    val customWatch = remember { mutableStateOf<List<WFOption>>(emptyList()) }
    val type = t.value
    // The entity is taken from the config first, then from the trigger definition, and falls back
    // to "contacts". It keys the custom-field effect.
    val entity = cj(c, "entity").text ?: WFTriggerDefs.triggers.firstOrNull { it.value == type }?.entity ?: "contacts"

    // Keyed on type, so this runs again whenever the user switches trigger. Forms are fetched only
    // while the list is still empty, so they are fetched at most once per sheet. Stages are
    // fetched again each time the deal stage trigger is picked.
    LaunchedEffect(type) {
        if (type == "form_submitted" && forms.value.isEmpty()) {
            // Any failure gives an empty list instead of ending the effect. Rows without an id are
            // dropped, and a missing title becomes "Untitled form".
            forms.value = runCatching {
                J(Db.from("forms").select("id, title").execute().json).array.mapNotNull { f ->
                    WFOption(f["id"].text ?: return@mapNotNull null, f["title"].text ?: "Untitled form")
                }
            }.getOrDefault(emptyList())
        }
        if (type == "deal_stage_changed") {
            stages.value = runCatching {
                // Stages are ordered by position, so the menus list them in that order. Rows
                // without a value are dropped.
                J(Db.from("deal_stages").select("value, name").order("position").execute().json).array.mapNotNull { st ->
                    WFOption(st["value"].text ?: return@mapNotNull null, st["name"].text ?: "Stage")
                }
            }.getOrDefault(emptyList())
        } else {
            // Every other type, including the other three stage triggers, leaves the stage list
            // empty.
            stages.value = emptyList()
        }
    }
    LaunchedEffect(entity) {
        // When entityType gives null for the entity, the list becomes empty through orEmpty.
        customWatch.value = WFCustomFields.entityType(entity)?.let { WFCustomFields.load(it) }.orEmpty()
    }

    // The Save action hands back the type, config and settings drafts together, then closes the
    // sheet.
    EditorSheet(
        title = "Trigger",
        onClose = onClose,
        action = Triple(Icon.check, "Save") { onSave(t.value, c.value, s.value); onClose() },
    ) {
        // TriggerMenuContent(t, c) returns content, and the trailing () draws it.
        TriggerMenuContent(t, c)()
        // A type that matches no branch shows only the type picker.
        when (type) {
            "form_submitted" -> FormTriggerOptions(forms, c)
            "record_created", "record_deleted" -> EntityTriggerOption(entity, c)
            "record_updated" -> {
                EntityTriggerOption(entity, c)
                WatchedFieldsOption(entity, customWatch, c)
            }
            in stageTriggers -> {
                // The same "Any" option is passed to both the From menu and the To menu.
                val any = WFOption("any", "Any")
                GroupLabel("From")
                FromStageOption(any, stages, c)
                GroupLabel("To")
                WFTriggerEditorStatusTransition(any, stages, c)
            }
            "message_reply_received" -> WFTriggerEditorChannels(c)
            "call_logged" -> WFTriggerEditorDirection(c)
            "activity_logged", "platform_activity" -> ActivityActionOptions(c)()
            "payment_activity", "payment_event" -> PaymentOptionsContent(c)()
            "post_engagement_received" -> {
                NetworkOptionsContent(c)()
                EngagementTriggerSettings(c)
            }
            "schedule" -> WFTriggerEditorSchedule(cj(c, "frequency").text ?: "daily", TimeZone.getDefault().id, c)
        }
        // Repeat settings appear only for record_* types and the stage triggers. They edit the
        // settings state s, not the config.
        if (type.startsWith("record_") || type in stageTriggers) RecordRepeatSettings(s)
    }
}

/** The text fields each action edits: config key, label, multi-line. */
private val actionFields: Map<String, List<Triple<String, String, Boolean>>> = mapOf(
    "send_email" to listOf(Triple("subject", "Subject", false), Triple("body", "Body", true)),
    "create_task" to listOf(Triple("title", "Title", false), Triple("description", "Description", true)),
    "create_ticket" to listOf(Triple("subject", "Subject", false), Triple("description", "Description", true)),
    "log_activity" to listOf(Triple("note", "Note", true)),
    "webhook" to listOf(Triple("url", "URL", false)),
    "notify_team" to listOf(Triple("message", "Message", true)),
    "run_tool" to listOf(Triple("tool_name", "Tool", false)),
    "send_x_dm" to listOf(Triple("message", "Message", true)),
    "publish_x_post" to listOf(Triple("content", "Post", true)),
)

/** The sheet for any non-condition step: its name, then the fields its type uses. */
@Composable
fun WFStepEditor(
    node: WFNode,
    members: List<PickerOption>,
    sequences: List<PickerOption>,
    onClose: () -> Unit,
    onPatch: (WFNode) -> Unit,
) {
    // Keyed on node.id: opening a different node resets the draft, while a fresh copy of the same
    // node keeps the edits in progress.
    val draft = remember(node.id) { mutableStateOf(node) }
    val n = draft.value
    // set builds on draft.value rather than n, so two calls in one handler both stick.
    // update_record relies on this when it sets the target and then clears the fields.
    fun set(key: String, value: JsonElement?) { draft.value = draft.value.withConfig(key, value) }

    EditorSheet(
        title = n.label,
        onClose = onClose,
        action = Triple(Icon.check, "Save") { onPatch(draft.value); onClose() },
    ) {
        // While the name is empty, the type's default label shows as the placeholder.
        LabeledField("Name", n.cfg("label").string.orEmpty(), WFLabels.defaultLabel(n.nodeType, n.actionType)) {
            set("label", js(it))
        }
        // For a delay, input that isn't a whole number (for example "abc") makes toIntOrNull null,
        // so null is passed for delay_minutes.
        when (n.nodeType) {
            "delay" -> LabeledField("Wait (minutes)", n.cfg("delay_minutes").string.orEmpty(), "1440",
                keyboardType = KeyboardType.Number) { set("delay_minutes", it.trim().toIntOrNull()?.let(::jn)) }
            "ai" -> {
                LabeledField("Prompt", n.cfg("prompt").string.orEmpty(), "Tell the agent what to do", minLines = 4) { set("prompt", js(it)) }
                // The typed text is kept as typed, so a comma isn't dropped before the next key is typed.
                val keys = remember(node.id) { mutableStateOf(n.cfg("outputs").array.mapNotNull { it["key"].text }.joinToString(", ")) }
                // Typing "score, , summary" stores outputs [{"key":"score"},{"key":"summary"}]:
                // each part is trimmed and empty parts are dropped.
                LabeledField("Output keys", keys.value, "e.g. score, summary") { v ->
                    keys.value = v
                    set("outputs", jarr(v.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { jobj("key" to js(it)) }))
                }
            }
            else -> {
                // Text fields come from actionFields. An action type missing from the map, or a
                // null type, gets none.
                actionFields[n.actionType].orEmpty().forEach { (key, label, long) ->
                    LabeledField(label, n.cfg(key).string.orEmpty(), label, minLines = if (long) 3 else 1) { set(key, js(it)) }
                }
                // Some action types add a picker after their text fields: teammates, an owner, a
                // sequence or record fields.
                when (n.actionType) {
                    "notify_team" -> CheckGroup(
                        "Teammates",
                        members.map { it.id to it.label },
                        n.cfg("member_ids").array.mapNotNull { it.text }.toSet(),
                    ) { ids -> set("member_ids", jarr(ids.map(::js))) }
                    "assign_owner" -> {
                        GroupLabel("Teammate")
                        // An unset owner passes an empty string as the current selection.
                        OptionMenu(members.map { it.id to it.label }, n.cfg("owner_id").text.orEmpty()) { set("owner_id", js(it)) }
                    }
                    "enroll_in_sequence" -> {
                        GroupLabel("Sequence")
                        OptionMenu(sequences.map { it.id to it.label }, n.cfg("sequence_id").text.orEmpty()) { set("sequence_id", js(it)) }
                    }
                    "update_record" -> UpdateRecordFields(n, ::set)
                }
            }
        }
    }
}

/** update_record: the target type, then one value per chosen field. */
@Composable
private fun UpdateRecordFields(n: WFNode, set: (String, JsonElement?) -> Unit) {
    // The target defaults to "contact" when the config has none.
    val target = n.cfg("target").text ?: "contact"
    GroupLabel("Record")
    // Field keys belong to a target, so choosing a different target also clears the field rows.
    // Choosing the current target does nothing.
    OptionMenu(WFUpdateDefs.targets, target) { if (it != target) { set("target", js(it)); set("fields", jarr(emptyList())) } }
    val rows = n.cfg("fields").array
    val options = WFUpdateDefs.fields[target].orEmpty()
    // Each edit rebuilds the whole fields array. Editing row i replaces only that row, with its
    // field key and the new value.
    rows.forEachIndexed { i, row ->
        val key = row["field"].text.orEmpty()
        // A field key that isn't among the target's options shows the raw key as its label.
        val label = options.firstOrNull { it.value == key }?.label ?: key
        Row(verticalAlignment = androidx.compose.ui.Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                LabeledField(label, row["value"].string.orEmpty(), "New value") { v ->
                    set("fields", jarr(rows.mapIndexed { j, r -> if (j == i) jobj("field" to js(key), "value" to js(v)) else r.json }))
                }
            }
            // Remove rebuilds the array without row i.
            Text("Remove", Modifier.padding(bottom = 12.dp).tap { set("fields", jarr(rows.filterIndexed { j, _ -> j != i }.map { it.json })) },
                style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)))
        }
    }
    // Fields already in a row are left out, so this menu adds each field at most once. The menu is
    // hidden once every field is used.
    val free = options.filter { o -> rows.none { it["field"].text == o.value } }
    if (free.isNotEmpty()) {
        // The "" entry acts as a placeholder: picking it is ignored. A picked field is added with
        // an empty value.
        OptionMenu(listOf("" to "Add a field") + free.map { it.value to it.label }, "") { key ->
            if (key.isNotEmpty()) set("fields", jarr(rows.map { it.json } + jobj("field" to js(key), "value" to js(""))))
        }
    }
}

/** The fields a condition can read from [source], given the workflow's trigger. */
private fun conditionFields(source: String, triggerType: String, triggerConfig: J, aiOutputKeys: List<String>): List<WFOption> =
    when (source) {
        "trigger" -> when (triggerType) {
            "message_reply_received" -> WFConditionDefs.message
            "call_logged" -> WFConditionDefs.call
            "activity_logged", "platform_activity" -> WFConditionDefs.activity
            "payment_activity", "payment_event" -> WFConditionDefs.payment
            "post_engagement_received" -> WFConditionDefs.engagement
            else -> {
                // The entity comes from the trigger config, then from the trigger definition. A
                // null or unknown entity gives an empty list, and the editor then falls back to a
                // free-text field key.
                val entity = triggerConfig["entity"].text
                    ?: WFTriggerDefs.triggers.firstOrNull { it.value == triggerType }?.entity
                WFConditionDefs.entity[entity].orEmpty()
            }
        }
        "contact" -> WFConditionDefs.contact
        "company" -> WFConditionDefs.company
        "deal" -> WFConditionDefs.deal
        "ai" -> aiOutputKeys.map { WFOption(it, it) }
        else -> emptyList()
    }

/**
 * The condition sheet: groups of rules. Rules in a group must all pass; the condition is met when
 * any group passes.
 */
@Composable
fun WFConditionEditor(
    node: WFNode,
    triggerType: String,
    triggerConfig: J,
    aiOutputKeys: List<String>,
    onClose: () -> Unit,
    onPatch: (WFNode) -> Unit,
) {
    // Keyed on node.id like the step sheet, so switching nodes resets the draft.
    val draft = remember(node.id) { mutableStateOf(node) }
    // groups is a list of groups, each a list of rule objects. Every edit below builds a new list
    // of lists and writes it through save.
    val groups = draft.value.cfg("groups").array.map { g -> g["conditions"].array.map { it.jsonObject } }
    // Each group is stored back as {"conditions": [...]} under the "groups" key.
    fun save(next: List<List<JsonObject>>) {
        draft.value = draft.value.withConfig("groups", jarr(next.map { jobj("conditions" to jarr(it)) }))
    }
    // Change-only operators compare a record before and after an edit, so only edit triggers offer them.
    val changes = triggerType == "record_updated" || triggerType in stageTriggers
    // Change-only operators are dropped from the menu unless the trigger is record_updated or a
    // stage trigger.
    val operators = WFConditionDefs.operators.filter { changes || !it.changeOnly }
    // A new rule reads from the trigger with an empty field, "equals" and an empty value.
    val newRule = jobj("source" to js("trigger"), "field" to js(""), "operator" to js("equals"), "value" to js(""))

    EditorSheet(
        title = draft.value.label,
        onClose = onClose,
        action = Triple(Icon.check, "Save") { onPatch(draft.value); onClose() },
    ) {
        if (groups.isEmpty()) Hint("No rules yet. Add one to decide which arm runs.")
        groups.forEachIndexed { gi, rules ->
            GroupLabel(if (gi == 0) "Match all of" else "Or match all of")
            // put copies every group and changes one key of rule ri in group gi only.
            rules.forEachIndexed { ri, rule ->
                fun put(key: String, value: JsonElement) =
                    save(groups.mapIndexed { a, g -> if (a != gi) g else g.mapIndexed { b, r -> if (b == ri) r.with(key, value) else r } })
                val r = J(rule)
                // A rule without a source reads from the trigger.
                val source = r["source"].text ?: "trigger"
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OptionMenu(WFConditionDefs.sources.map { it.value to it.label }, source) { put("source", js(it)) }
                    val fields = conditionFields(source, triggerType, triggerConfig, aiOutputKeys)
                    // When the source has no known fields (for example "ai" with no output keys),
                    // the field is typed by hand.
                    if (fields.isEmpty()) {
                        LabeledField("", r["field"].string.orEmpty(), "Field key") { put("field", js(it)) }
                    } else {
                        OptionMenu(fields.map { it.value to it.label }, r["field"].text.orEmpty()) { put("field", js(it)) }
                    }
                    val op = r["operator"].text ?: "equals"
                    OptionMenu(operators.map { it.value to it.label }, op) { put("operator", js(it)) }
                    // The value box is hidden only when the operator's definition says needsValue
                    // is false. An operator not in the list still shows it.
                    if (WFConditionDefs.operators.firstOrNull { it.value == op }?.needsValue != false) {
                        LabeledField("", r["value"].string.orEmpty(), "Value") { put("value", js(it)) }
                    }
                    Text("Remove rule", Modifier.tap {
                        // Removing a group's last rule drops the whole group, because empty groups
                        // are filtered out.
                        save(groups.mapIndexed { a, g -> if (a != gi) g else g.filterIndexed { b, _ -> b != ri } }.filter { it.isNotEmpty() })
                    }, style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)))
                }
            }
            // Adds newRule to this group only.
            Text("+ Add rule", Modifier.tap { save(groups.mapIndexed { a, g -> if (a == gi) g + newRule else g }) },
                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        }
        // With no groups the label reads "+ Add rule"; either way the tap appends a new group
        // holding one new rule.
        Text(if (groups.isEmpty()) "+ Add rule" else "+ Add an “or” group", Modifier.tap { save(groups + listOf(listOf(newRule))) },
            style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
    }
}
