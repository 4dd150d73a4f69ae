/*
 * Builds the person record page's pieces: the hero card with its tags, the supporting strip, the
 * action bar, the property and relation tabs, the option and field pickers, and the add, edit,
 * merge, meeting, sequence, task, email, experience and education sheets. Each piece reads a
 * RecordDetailModel and writes back by launching model methods or suspend helpers. The scope is
 * either the composition's own, cancelled when the piece leaves, or AppSession.scope where a save
 * must outlive the tab. propertyRows and hiddenCountFor decide which properties show, from
 * propertyKeys, PersonProperties and RecordPropertyPrefs. The reload actions at the end refresh
 * the model's lists through RecordsService.list.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollState as rememberScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.StatusPalette
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.GlassPickerList
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.PlainField
import androidx.compose.ui.graphics.toArgb
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Loading
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.SheetTitle
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime

// The person page's cards, tabs and sheets (PersonDetailScreen), in their plain form.

fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
/**
 * Non-object elements are dropped without error, so [{...}, 3, null] yields one object.
 */
fun JsonArray.objects(): List<JsonObject> = mapNotNull { it as? JsonObject }

/** A path's rows with the query [params]; an object reply gives its first array. */
suspend fun RecordsService.list(path: String, params: Map<String, String>): List<JsonObject> {
    // Keys go in raw and values through enc, joined with "&". For example, {"contact_id" to "42"}
    // on "/api/experience" requests "/api/experience?contact_id=42", and empty params leave the
    // path unchanged.
    val q = params.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
    val res = get(if (q.isEmpty()) path else "$path?$q")
    // An array reply is used directly. An object reply uses the first of its values that is an
    // array, passed through asObjects, so a wrapper such as {"data": [...]} still yields rows.
    return (res as? JsonArray)?.objects() ?: (res as? JsonObject)?.values?.firstOrNull { it is JsonArray }.asObjects()
}

/**
 * Picks the background tint Card uses.
 */
enum class CardTone { Flat, Raised }

/** A rounded card; Flat sits on the page colour, Raised on the raised surface. */
@Composable
fun Card(tone: CardTone = CardTone.Raised, padding: Int = 16, content: @Composable () -> Unit) {
    // Both tones are ink at low alpha, 0.04 for Flat and 0.07 for Raised, inside an 18dp
    // continuous-corner shape. The padding is taken as a plain Int and converted to dp.
    Box(
        Modifier.fillMaxWidth()
            .background(if (tone == CardTone.Flat) Palette.ink.copy(alpha = 0.04f) else Palette.ink.copy(alpha = 0.07f), ContinuousShape(18.dp))
            .padding(padding.dp),
    ) { content() }
}

/**
 * id is what onSelect receives and what is compared with the selected key. badge and icon are
 * drawn only when set.
 */
data class SegmentItem(val id: String, val title: String, val badge: String? = null, val icon: Icon? = null)

/** A row of segments; the selected one is filled. [fill] spreads them over the width. */
@Composable
fun Segmented(items: List<SegmentItem>, selected: String, onSelect: (String) -> Unit, fill: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        items.forEach { item ->
            val on = item.id == selected
            // With fill, every segment gets weight 1f and equal width; without it, each segment
            // takes its content's width. Unselected segments use fully transparent ink, so their
            // shape and padding match the selected one.
            Row(
                (if (fill) Modifier.weight(1f) else Modifier)
                    .background(if (on) Palette.ink.copy(alpha = 0.08f) else Palette.ink.copy(alpha = 0f), ContinuousShape(10.dp))
                    .tap { onSelect(item.id) }.padding(vertical = 8.dp, horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The selected segment draws its icon and title in ink with SemiBold, and the
                // others in the secondary colour with Medium.
                item.icon?.let { IconView(it, 14.dp, tint = if (on) Palette.ink else Palette.secondary) }
                Text(item.title, style = Type.sans(13.sp, if (on) FontWeight.SemiBold else FontWeight.Medium, if (on) Palette.ink else Palette.secondary))
                item.badge?.let { Text(it, style = Type.caption) }
            }
        }
    }
}

/** "Not found" text with the error and a retry. */
@Composable
fun Problem(title: String, message: String?, onRetry: suspend () -> Unit) {
    // The retry runs in this composition's scope, so leaving the view cancels a retry still in
    // progress.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = Type.body)
        message?.let { Text(it, style = Type.secondary, textAlign = TextAlign.Center) }
        // Each tap launches its own onRetry, so repeated taps can overlap.
        Text("Try again", style = Type.chip, modifier = Modifier.tap { scope.launch { onRetry() } }.padding(8.dp))
    }
}

/**
 * Sets which facts supportingStrip looks for and their order under the hero card. Keys absent from
 * the record are skipped there; status is shown by its option label, and timezone by
 * RecordTimeZones.webLabel.
 */
private val stripKeys = listOf("job_title" to "Title", "location" to "Location", "timezone" to "Time zone", "status" to "Status")
/** The person's properties: the first commit's catalog with its labels (less those the hero card and page bar draw:
 *  company, tags, partner flag, local time, LinkedIn connection), with the job title first and the relationship and bio
 *  last. */
private val propertyKeys: List<Pair<String, String>> = listOf("job_title" to "Job title") +
    PersonProperties.catalog.filter { it !in setOf("company", "tags", "is_partner", "local_time", "linkedin_connection") }
        .mapNotNull { k -> PersonProperties.meta[k]?.let { k to it.label } } +
    listOf("relationship" to "Relationship", "bio" to "Bio")

/** The short facts under the hero card (title, location, time zone, status), the ones present; the status by its
 *  option's label, the time zone by its city and offset. */
fun supportingStrip(r: JsonObject, kind: RecordEntity, statuses: List<RecordOption>): List<Pair<String, String>> =
    stripKeys.mapNotNull { (k, label) ->
        r.text(k)?.let { v -> label to when (k) { "status" -> statuses.firstOrNull { it.value == v }?.label ?: v; "timezone" -> RecordTimeZones.webLabel(v); else -> v } }
    }

/** The properties shown: the filled ones and those shown by choice, and with [showHidden] the empty ones the catalog
 *  shows by default for this record. */
fun propertyRows(r: JsonObject, kind: RecordEntity, showHidden: Boolean): List<Pair<String, String>> =
    propertyKeys.mapNotNull { (k, _) -> val v = propertyText(r, k); if (v != null || (showHidden && offered(r, k)) || k in RecordPropertyPrefs.forceShown("contact")) k to (v ?: "") else null }

/** Whether an empty property is offered when the empty ones are shown: as the catalog says for its keys, unless toggled
 *  (PersonProperties.toggle flips a key's default). */
private fun offered(r: JsonObject, key: String): Boolean =
    key !in PersonProperties.catalog || PersonProperties.autoVisible(key, r) != (key in RecordPropertyPrefs.hidden("contact"))

/** A property's text; the sources joined. */
private fun propertyText(r: JsonObject, key: String): String? =
    if (key == "source") sourcesOf(r).joinToString(", ").ifEmpty { null } else r.text(key)

/** The record's sources: a list, or one source as text. */
private fun sourcesOf(r: JsonObject): List<String> = r.strs("source").ifEmpty { listOfNotNull(r.text("source")) }

/** How many properties are empty and so left out (0 while they are shown). */
fun hiddenCountFor(r: JsonObject, kind: RecordEntity, showHidden: Boolean): Int =
    if (showHidden) 0 else propertyKeys.count { (k, _) -> propertyText(r, k) == null && offered(r, k) && k !in RecordPropertyPrefs.forceShown("contact") }

/**
 * Draws nothing at all for an empty strip, not even its padding. Otherwise each label sits over
 * its value in a horizontally scrolling row, and each value is cut to one line.
 */
@Composable
fun StripBody(strip: List<Pair<String, String>>) {
    if (strip.isEmpty()) return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(14.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        strip.forEach { (label, value) ->
            Column { Text(label, style = Type.caption); Text(value, style = Type.body, maxLines = 1) }
        }
    }
}

/** Avatar, name (editable), title and company. */
@Composable
fun RecordHeroCard(r: JsonObject, model: RecordDetailModel) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Avatar(r.text("name"), r.text("image_url"), 64.dp)
        Column(Modifier.weight(1f)) {
            // The name is saved only when the typed text differs from the stored name.
            RecordInlineText(r.text("name"), "Name", Type.sans(22.sp, FontWeight.Bold, Palette.ink)) { v ->
                if (v != r.text("name")) scope.launch { model.save("name", v) }
            }
            val company = model.company
            // Joins job title and company name with " at ", for example "CTO at Acme". When both
            // are missing it shows "Add job title...". Tapping opens the company only when the
            // model has one and RecordLinks gives it a path.
            Text(
                listOfNotNull(r.text("job_title"), company?.text("name")).joinToString(" at ").ifEmpty { "Add job title..." },
                style = Type.secondary,
                modifier = Modifier.tap { company?.let { RecordLinks.path("company", it.id)?.let(nav::open) } },
            )
            RecordHeroTags(model)
        }
    }
}

/** The record's tags: each removed by its cross; "Add tag" picks a workspace tag or creates one by name. */
@Composable
private fun RecordHeroTags(model: RecordDetailModel) {
    val scope = rememberCoroutineScope()
    val type = model.entity.entityType
    // Both lists are remembered per model.id, so another record starts from empty lists until the
    // effect below refills them.
    val all = remember(model.id) { mutableStateOf<List<JsonObject>>(emptyList()) }
    val assigned = remember(model.id) { mutableStateOf<List<JsonObject>>(emptyList()) }
    var picking by remember { mutableStateOf(false) }
    LaunchedEffect(model.id) {
        // A failed tag fetch leaves an empty list rather than an error. tagsFor is keyed by record
        // id, and a missing entry also becomes empty.
        all.value = runCatching { fetchAllTags() }.getOrDefault(emptyList())
        assigned.value = runCatching { RecordsService.tagsFor(type, listOf(model.id))[model.id] }.getOrNull().orEmpty()
    }
    Row(Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        assigned.value.forEach { tag ->
            Row(
                Modifier.background(RecordColors.dot(tag.text("color")).copy(alpha = 0.35f), ContinuousShape(10.dp)).padding(start = 8.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tag.text("name").orEmpty(), style = Type.caption)
                IconView(Icon.close, 10.dp, tint = Palette.secondary, modifier = Modifier.tap {
                    // The chip is dropped from the row before the removal request starts, so it
                    // disappears at once. The action object is invoked with the launched
                    // coroutine's scope.
                    assigned.value = assigned.value.filter { it.id != tag.id }
                    scope.launch { RecordTagRemoveAction(type, model.id, tag)(this) }
                }.semanticsLabel("Remove ${tag.text("name")}").padding(4.dp))
            }
        }
        Box {
            Text("Add tag", style = Type.caption, modifier = Modifier.tap { picking = true }.padding(vertical = 3.dp, horizontal = 4.dp))
            // The options are every workspace tag, and the selected ones are those already
            // assigned. A pick goes to toggleTag with the assigned state, and a typed new name
            // goes to createAndAssignTag, which receives both the full list and the assigned
            // state.
            GlassPicker(
                open = picking, onDismiss = { picking = false }, title = "tags", searchable = true, allowCreate = true,
                options = all.value.map { PickerOption(id = it.id, label = it.text("name"), color = RecordColors.dot(it.text("color"))) },
                selected = assigned.value.map { it.id }.toSet(),
                onSelect = { o -> scope.launch { toggleTag(type, model.id, o, assigned) } },
                onCreate = { name -> scope.launch { createAndAssignTag(name, all, type, model.id, assigned) } },
            )
        }
    }
}

/** The person's quick actions: most open the sheet of their name; LinkedIn Connect and Find phone run at once. */
@Composable
fun DetailActionBar(r: JsonObject, model: RecordDetailModel, kind: RecordEntity, onAction: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // The ids are passed to onAction as they stand, so "compose", "meeting", "task", "sequence",
    // "addEmail" and "addPhone" must match what the caller handles. "connect" and "findPhone"
    // never reach onAction.
    val actions = listOf("compose" to "Email", "meeting" to "Meeting", "task" to "Task", "sequence" to "Sequence", "connect" to "Connect",
        "findPhone" to "Find phone", "addEmail" to "Add email", "addPhone" to "Add phone")
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        actions.forEach { (id, label) ->
            val busy = (id == "connect" && model.connecting) || (id == "findPhone" && model.phoneFinding)
            Text(
                when {
                    // The Connect label follows linkedInStatus: "pending" shows Pending,
                    // "connected" shows the connected-since text, and any other status keeps
                    // "Connect".
                    id == "connect" && model.linkedInStatus == "pending" -> "Pending"
                    id == "connect" && model.linkedInStatus == "connected" -> RecordLinkedInFormat.connectedSince(model.linkedInConnectedAt)
                    else -> label
                }, style = Type.chip,
                modifier = Modifier.background(Palette.ink.copy(alpha = 0.06f), ContinuousShape(18.dp)).tap(enabled = !busy) {
                    when (id) {
                        "connect" -> scope.launch { personActionRowConnect(model) }
                        "findPhone" -> scope.launch { personActionRowFindPhone(model) }
                        else -> onAction(id)
                    }
                }.padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/** Adds another email or phone ([kind]) to the person: the first commit's prompt (RecordPromptSheetContent), whose
 *  submit runs in the page's [scope] once the sheet has closed. */
@Composable
fun RecordAddChannelSheet(model: RecordDetailModel, kind: String, scope: CoroutineScope, onDismiss: () -> Unit) {
    // The typed text lives in this remembered state, so it survives recomposition while the sheet
    // is open.
    val value = remember { mutableStateOf("") }
    RecordSheet(if (kind == "email") "Add email" else "Add phone", onDismiss) {
        // Any kind other than "email" gets the phone placeholder and phone keyboard. The submit
        // launches addPersonChannel in the page's scope, not the sheet's.
        RecordPromptSheetContent(
            if (kind == "email") "name@company.com" else "Phone number", if (kind == "email") KeyboardType.Email else KeyboardType.Phone,
            "Add", onDismiss, { v -> scope.launch { addPersonChannel(model, kind, v) } }, value,
        )
    }
}

/** A status (or other option) chip; tapping it lists the options. With an [editor], the list also creates, renames,
 *  recolours, reorders and removes them. */
@Composable
fun RecordOptionControl(
    kind: RecordOptionKind,
    options: List<RecordOption>,
    value: String?,
    compact: Boolean = false,
    saving: Boolean = false,
    editor: RecordOptionEditor? = null,
    clearable: Boolean = true,
    onSelect: (String?) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // current is null when value matches no option, and the chip then shows kind.empty. While
    // saving, the chip ignores taps.
    val current = options.firstOrNull { it.value == value }
    Box {
        Text(
            current?.label ?: kind.empty, style = Type.chip,
            modifier = Modifier.background(Palette.ink.copy(alpha = 0.06f), ContinuousShape(14.dp)).tap(enabled = !saving) { open = true }
                .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = 6.dp),
        )
        if (open) StandardSheet(onDismiss = { open = false }) {
            // Without an editor, the sheet lists the optional clearing row (null) and then every
            // option as plain rows, and the current one is styled as a chip. With an editor, only
            // the clearing row comes before the GlassPickerList.
            SheetTitle(kind.noun.replaceFirstChar { it.uppercase() }, Modifier.padding(16.dp))
            // The clearing row is left out where an option already stands for no value (the "none" status).
            ((if (clearable && options.none { it.label == kind.empty }) listOf<RecordOption?>(null) else emptyList()) + if (editor == null) options else emptyList()).forEach { o ->
                Text(
                    o?.label ?: kind.empty, style = if (o?.value == value) Type.chip else Type.body,
                    modifier = Modifier.fillMaxWidth().tap { open = false; onSelect(o?.value) }.padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }
            if (editor != null) {
                // run launches each editing action in this control's composition scope and hands
                // it the launched coroutine's scope. Edits still running when the control leaves
                // are cancelled.
                fun run(action: suspend (CoroutineScope) -> Unit) { scope.launch { action(this) } }
                // pick closes the sheet before calling onSelect. The create actions also receive
                // it.
                val pick: (String) -> Unit = { open = false; onSelect(it) }
                GlassPickerList(
                    options = options.map { PickerOption(id = it.value, label = it.label, color = RecordColors.dot(it.color)) },
                    selected = setOfNotNull(value),
                    title = kind.noun,
                    onSelect = { pick(it.id) },
                    onAdd = { name -> run(RecordOptionCreateNamedAction(editor, kind, name, pick)::invoke) },
                    onRename = { o, name -> run(RecordOptionRenameAction(editor, kind, o, name)::invoke) },
                    onRecolor = { o, c -> run(RecordOptionRecolorAction(editor, kind, o, hexOf(c))::invoke) },
                    onDelete = { o -> run(RecordOptionRemoveAction(editor, kind, o)::invoke) },
                    onReorder = { ids -> run(RecordOptionReorderAction(editor, kind, ids)::invoke) },
                    // Statuses are made with the colour of the first swatch; the other kinds by name alone.
                    onCreateWithColor = if (kind != RecordOptionKind.Status) null else { name, c ->
                        run(RecordOptionCreateAction(editor, kind, name, hexOf(c), pick)::invoke)
                    },
                )
            }
        }
    }
}

/** "#RRGGBB" of [c]. */
internal fun hexOf(c: androidx.compose.ui.graphics.Color): String = StatusPalette.hexString(c.toArgb().toLong())

/** Runs an enrichment of the record; shows progress while it runs. */
@Composable
fun RecordEnrichButton(model: RecordDetailModel) {
    val scope = rememberCoroutineScope()
    // While model.enriching is set the icon is replaced by a spinner, so this button can't start a
    // second enrichment.
    if (model.enriching) Loading()
    else IconView(Icon.sparkles, 18.dp, tint = Palette.ink, modifier = Modifier.tap { scope.launch { recordEnrichAction(model) } }.semanticsLabel("Enrich").padding(6.dp))
}

/** The activity rows, newest first: what happened and when. */
@Composable
fun RecordActivityTab(activities: List<JsonObject>) {
    // An empty list shows its message and returns before the padded column is built.
    if (activities.isEmpty()) { Text("No activity yet.", style = Type.secondary, modifier = Modifier.padding(12.dp)); return }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(10.dp)) {
        // Rows are sorted with CreatedAtDescending. A missing action is labelled from "", and the
        // date line appears only when dateOf can read created_at.
        activities.sortedWith(CreatedAtDescending()).forEach { a ->
            Column {
                Text(RecordActivityLabels.label(a.text("action") ?: ""), style = Type.body)
                a.dateOf("created_at")?.let { Text(RecordFormat.day(it), style = Type.caption) }
            }
        }
    }
}

/**
 * Lays out a titled list. Add appears only when onAdd is given, and "None" shows when there are no
 * rows. Only the text column opens the row, so taps on the trailing control don't open it.
 */
@Composable
private fun RelationSection(
    title: String, rows: List<JsonObject>, onAdd: (() -> Unit)?, line: (JsonObject) -> String,
    trailing: (@Composable (JsonObject) -> Unit)? = null, detail: (JsonObject) -> String? = { null }, onRow: (JsonObject) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = Type.cardLabel, modifier = Modifier.weight(1f))
            onAdd?.let { Text("Add", style = Type.chip, modifier = Modifier.tap(onClick = it).padding(4.dp)) }
        }
        if (rows.isEmpty()) Text("None", style = Type.caption)
        rows.forEach {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).tap { onRow(it) }.padding(vertical = 4.dp)) {
                    Text(line(it), style = Type.body)
                    detail(it)?.let { d -> Text(d, style = Type.caption) }
                }
                trailing?.invoke(it)
            }
        }
    }
}

/** An experience row's role menu: the primary role is marked; another is made primary, or removed. */
@Composable
private fun ExperienceRoleMenu(model: RecordDetailModel, role: JsonObject) {
    val scope = rememberCoroutineScope()
    val menu = remember { mutableStateOf(false) }
    Box {
        Text(
            if (role.flag("is_primary")) "Primary" else "Role", style = Type.caption,
            modifier = Modifier.tap(onClick = openMenu(menu)).semanticsLabel("Role of ${role.text("title") ?: "experience"}").padding(6.dp),
        )
        AnchoredPanel(expanded = menu.value, onDismiss = closeMenu(menu), width = 220.dp) {
            // Make primary is offered only for roles that aren't primary yet. Each menu action
            // closes the menu first and, once the change returns, addExperience reloads the list
            // in a new coroutine.
            if (!role.flag("is_primary")) MenuRow("Make primary", Icon.check, onClick = {
                menu.value = false
                scope.launch { model.makeRolePrimary(role); addExperience(scope, model) }
            })
            MenuRow("Remove", Icon.trash, destructive = true, onClick = {
                menu.value = false
                scope.launch { model.deleteExperience(role); addExperience(scope, model) }
            })
        }
    }
}

/** An education entry's menu: Remove (the first commit's deleteEducation), then the list is read again. */
@Composable
private fun EducationMenu(model: RecordDetailModel, entry: JsonObject) {
    val scope = rememberCoroutineScope()
    val menu = remember { mutableStateOf(false) }
    Box {
        IconView(Icon.more, 14.dp, tint = Palette.secondary, modifier = Modifier.tap(onClick = openMenu(menu))
            .semanticsLabel("Options for ${entry.text("school_name") ?: "education"}").padding(6.dp))
        AnchoredPanel(expanded = menu.value, onDismiss = closeMenu(menu), width = 220.dp) {
            // After the delete returns, addEducation reloads the education list in a new coroutine
            // in the same scope.
            MenuRow("Remove", Icon.trash, destructive = true, onClick = {
                menu.value = false
                scope.launch { model.deleteEducation(entry); addEducation(scope, model) }
            })
        }
    }
}

/** Tasks, experience, education and possible duplicates of the record. */
@Composable
fun RecordRelationsTab(
    kind: RecordEntity,
    record: JsonObject,
    tasks: List<JsonObject>,
    experience: List<JsonObject>,
    education: List<JsonObject>,
    duplicates: List<JsonObject>,
    onOpen: (String) -> Unit,
    onAddExperience: () -> Unit,
    onEditExperience: (JsonObject?) -> Unit,
    onAddEducation: () -> Unit,
    onEditEducation: (JsonObject?) -> Unit,
    model: RecordDetailModel? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // The record's open tasks, each checked off or opened in place.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Tasks", style = Type.cardLabel)
            // Passes kind.entityType as both the entity type and the third argument, with the
            // record's id and the supplied tasks.
            RecordTasksTab(kind.entityType, record.id, kind.entityType, tasks)
        }
        // Roles grouped by company in contiguous stints (RecordExperience.groups), each with its months and tenure.
        RelationSection("Experience", RecordExperience.groups(experience, model?.experienceCompanies.orEmpty()).flatMap { it.roles }, onAddExperience,
            { listOfNotNull(it.text("title"), it.text("company_name")).joinToString(" at ") },
            trailing = { role -> model?.let { ExperienceRoleMenu(it, role) } }, detail = RecordExperience::dateLine) { onEditExperience(it) }
        RelationSection("Education", education, onAddEducation, { listOfNotNull(it.text("school_name"), it.text("degree")).joinToString(" · ") },
            trailing = { entry -> model?.let { EducationMenu(it, entry) } }) { onEditEducation(it) }
        // The duplicates section appears only when there are duplicates and has no Add. A row
        // shows the name or, without one, the id, and opens kind.path(id).
        if (duplicates.isNotEmpty()) RelationSection("Possible duplicates", duplicates, null, { it.text("name") ?: it.id }) { onOpen(kind.path(it.id)) }
    }
}

/** The property rows, each editable in place (status, persona, department and source from their option lists, the
 *  email with its status), the toggle for the empty ones, then the custom fields. */
@Composable
fun RecordPropertiesTab(
    kind: RecordEntity,
    model: RecordDetailModel,
    rows: List<Pair<String, String>>,
    hiddenCount: Int,
    showHidden: Boolean,
    onShowHidden: (Boolean) -> Unit,
) {
    // The app's scope, so a save started as the tab or the page is left still runs.
    val scope = AppSession.scope
    // Draws nothing until the model holds a record.
    val r = model.record ?: return
    Column {
        // Each row keyed by its property, so a field being typed in stays with its row when an emptied row above goes.
        rows.forEach { (key, value) -> key(key) {
            // Labels come from propertyKeys, and a key not listed there is shown under its own
            // name.
            val label = propertyKeys.firstOrNull { it.first == key }?.second ?: key
            RecordInfoRow(label) {
                when (key) {
                    "status" -> PersonOptionControl(RecordOptionKind.Status, model, r, key, scope)
                    "persona" -> PersonOptionControl(RecordOptionKind.Persona, model, r, key, scope)
                    "department" -> PersonOptionControl(RecordOptionKind.Department, model, r, key, scope)
                    "source" -> RecordSourceControl(model, sourcesOf(r))
                    "timezone" -> RecordTimeZoneControl(model, value)
                    else -> Column {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            RecordInlineText(value.ifEmpty { null }, "Add ${label.lowercase()}...", modifier = Modifier.weight(1f, fill = false)) { v ->
                                if (v != value) scope.launch {
                                    // Email, job title and location go through their dedicated
                                    // helpers. Any other key is saved directly, with blank text
                                    // saved as null.
                                    when (key) {
                                        "email" -> saveEmail(model, v)
                                        "job_title" -> saveJobTitle(model, v)
                                        "location" -> model.saveLocation(v)
                                        else -> model.save(key, v.ifBlank { null })
                                    }
                                }
                            }
                            // The verification control appears only next to a non-empty email.
                            if (key == "email" && value.isNotEmpty()) RecordEmailStatusControl(model, r.text("email_status"))
                        }
                        // The person's other addresses and numbers, added from the action bar.
                        val others = when (key) {
                            "email" -> model.emails.mapNotNull { it.text("email") }
                            "phone" -> model.phones.mapNotNull { it.text("phone") }
                            else -> emptyList()
                        }.filter { o -> o.filter(Char::isLetterOrDigit).lowercase() != value.filter(Char::isLetterOrDigit).lowercase() }
                        others.forEach { Text(it, style = Type.secondary) }
                    }
                }
            }
        } }
        // The toggle shows while some empty fields are hidden or while they are shown. Its text
        // flips between "Show N empty fields" and "Hide empty fields".
        if (hiddenCount > 0 || showHidden) Text(
            if (showHidden) "Hide empty fields" else "Show $hiddenCount empty fields", style = Type.chip,
            modifier = Modifier.tap { onShowHidden(!showHidden) }.padding(vertical = 8.dp),
        )
        if (showHidden) RecordAddPropertyControl(r)
        RecordCustomFields(model)
    }
}

/** The properties the catalog hides by default (PersonProperties.addable), each shown among the empty fields, or
 *  hidden again, by its tap (PersonProperties.toggle). */
@Composable
private fun RecordAddPropertyControl(r: JsonObject) {
    var open by remember { mutableStateOf(false) }
    Box {
        Text("More fields...", style = Type.chip, modifier = Modifier.tap { open = true }.padding(vertical = 8.dp))
        // A multi-select picker. Only addable properties that propertyKeys lists are offered, and
        // the selected ones are the keys in the contact's hidden prefs. Each tap toggles that key
        // through PersonProperties.toggle, and the picker stays open.
        GlassPicker(
            open = open, onDismiss = { open = false }, title = "Fields", multi = true,
            options = PersonProperties.addable(r).filter { o -> propertyKeys.any { it.first == o.id } }, selected = RecordPropertyPrefs.hidden("contact"),
            onSelect = { PersonProperties.toggle(it.id, r) },
        )
    }
}

/** The person's time zone, shown by its city and GMT offset and picked from the first commit's list (RecordTimeZones). */
@Composable
private fun RecordTimeZoneControl(model: RecordDetailModel, value: String) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    Box {
        // An empty value, or one webLabel turns into empty text, shows "Pick a time zone".
        // Choosing closes the picker and saves the option's id as the timezone.
        Text(RecordTimeZones.webLabel(value.ifEmpty { null }).ifEmpty { "Pick a time zone" }, style = Type.body, modifier = Modifier.tap { open = true })
        GlassPicker(
            open = open, onDismiss = { open = false }, title = "Time zone",
            options = RecordTimeZones.options.map { (id, label) -> PickerOption(id = id, label = label) }, selected = setOfNotNull(value.ifEmpty { null }),
            onSelect = { open = false; scope.launch { model.save("timezone", it.id) } },
        )
    }
}

/** The person's sources (several may be picked) from the source list, which is managed in place. */
@Composable
private fun RecordSourceControl(model: RecordDetailModel, values: List<String>) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // Every change saves the whole source list through savePersonProperty in this control's scope.
    val onSave: (List<String>) -> Unit = { scope.savePersonProperty(model, "source", it) }
    // Each value takes the label of its model.sources entry and, failing that,
    // RecordSources.label.
    val labels = values.map { v -> model.sources.firstOrNull { it.value == v }?.label ?: RecordSources.label(v) }
    Text(
        labels.joinToString(", ").ifEmpty { RecordOptionKind.Source.empty }, style = Type.chip,
        modifier = Modifier.background(Palette.ink.copy(alpha = 0.06f), ContinuousShape(14.dp)).tap { open = true }.padding(horizontal = 14.dp, vertical = 6.dp),
    )
    if (open) StandardSheet(onDismiss = { open = false }) {
        SheetTitle("Source", Modifier.padding(16.dp))
        GlassPickerList(
            options = model.sources.map { PickerOption(id = it.value, label = it.label, color = RecordColors.dot(it.color)) },
            selected = values.toSet(), multi = true, title = "sources",
            onSelect = { o -> onSave(if (o.id in values) values - o.id else values + o.id) },
            onAdd = { name -> scope.launch { createSourceAndSave(model, name, onSave, values) } },
            onCreateWithColor = { name, c -> scope.launch { createColoredSourceAndSave(model, name, hexOf(c), onSave, values) } },
            onRename = { o, name -> scope.launch { renameSource(model, o, name) } },
            onRecolor = { o, c -> scope.launch { recolorSource(model, o, hexOf(c)) } },
            onDelete = { o -> scope.launch { removeSource(model, o) } },
            onReorder = { ids -> scope.launch { reorderSources(model, ids) } },
        )
    }
}

/** The email's verification status, set by hand from the fixed list. */
@Composable
private fun RecordEmailStatusControl(model: RecordDetailModel, status: String?) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // A null or unknown status falls back to the last entry of RecordOption.emailStatuses, which
    // is also shown as selected.
    val current = RecordOption.emailStatuses.firstOrNull { it.value == status } ?: RecordOption.emailStatuses.last()
    Box {
        Text(current.label, style = Type.caption, modifier = Modifier.tap { open = true }.semanticsLabel("Email status ${current.label}").padding(4.dp))
        GlassPicker(
            open = open, onDismiss = { open = false }, title = "email status",
            options = RecordOption.emailStatuses.map { PickerOption(id = it.value, label = it.label) },
            selected = setOf(current.value),
            onSelect = { o -> scope.launch { saveEmailStatus(model, o.id) } },
        )
    }
}

/** The record's custom fields, each given its value in place (from its options, when it has some), and "Add field". */
@Composable
private fun RecordCustomFields(model: RecordDetailModel) {
    val scope = rememberCoroutineScope()
    var naming by remember { mutableStateOf(false) }
    Column(Modifier.padding(top = 8.dp)) {
        Text("Custom fields", style = Type.cardLabel, modifier = Modifier.padding(vertical = 6.dp))
        model.customFields.forEach { field ->
            val value = model.customValues[field.id]
            RecordInfoRow(field.text("name") ?: "Field") {
                val choices = field.rows("options")
                if (choices.isEmpty()) {
                    // A field without options is edited as free text, and blank text is saved as
                    // null.
                    RecordInlineText(value.asText(), "Add value...") { v -> scope.launch { saveCustomFieldValue(model, field, v.ifBlank { null }) } }
                } else {
                    var open by remember { mutableStateOf(false) }
                    // Only a data_type of "multi_select" allows several values. Single select
                    // saves the picked id alone, and multi select toggles it in the list.
                    val multi = field.text("data_type") == "multi_select"
                    val selected = if (multi) value.asStrings() else listOfNotNull(value.asText())
                    val save: (Any?) -> Unit = { v -> scope.launch { saveCustomFieldValue(model, field, v) } }
                    Box {
                        Text(selected.joinToString(", ").ifEmpty { "Select..." }, style = Type.body, modifier = Modifier.tap { open = true })
                        GlassPicker(
                            open = open, onDismiss = { open = false }, multi = multi, allowCreate = true, title = field.text("name"),
                            options = choices.map { PickerOption(id = it.text("value"), label = it.text("label") ?: it.text("value")) },
                            selected = selected.toSet(),
                            onSelect = { o -> save(if (!multi) o.id else if (o.id in selected) selected - o.id else selected + o.id) },
                            onCreate = { name ->
                                scope.launch {
                                    // A created option also runs this callback, which swaps the
                                    // saved field into model.customFields by id, so the new choice
                                    // appears in the list.
                                    addCustomOption(field, name, save, multi, selected) { saved -> model.customFields = model.customFields.map { if (it.id == saved.id) saved else it } }
                                }
                            },
                        )
                    }
                }
            }
        }
        // The name state is remembered inside this branch, so it starts empty each time naming
        // opens. Submitting closes the field and creates the field from the trimmed name, and
        // blank names are dropped.
        if (naming) {
            var name by remember { mutableStateOf("") }
            PlainField(name, { name = it }, "Field name...", Modifier.fillMaxWidth(), singleLine = true, autoFocus = true, onSubmit = {
                naming = false
                if (name.isNotBlank()) scope.launch { createCustomField(name.trim(), model) }
            })
        } else Text("Add field", style = Type.chip, modifier = Modifier.tap { naming = true }.padding(vertical = 8.dp))
    }
}

/** Opens the assistant on this record. */
@Composable
fun RecordAssistantCard(scope: String, recordId: String) {
    val nav = LocalNav.current
    Card {
        // scope and recordId are put into the route's query as they stand, without encoding.
        Row(Modifier.fillMaxWidth().tap { nav.open("/agent?scope=$scope&id=$recordId") }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            IconView(Icon.sparkles, 16.dp, tint = Palette.ink)
            Text("Ask the assistant about this record", style = Type.body)
        }
    }
}

// ── Sheets ──

@Composable
internal fun RecordSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet fully at once. The content scrolls vertically under
    // its title with 14dp between items.
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        Column(Modifier.verticalScroll(rememberScroll()).padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SheetTitle(title)
            content()
        }
    }
}

/** Edits the person's main fields at once. */
@Composable
fun RecordEditAllSheet(model: RecordDetailModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val r = model.record ?: return
    val person = model.entity == RecordEntity.Person
    val fields = if (person) listOf(
        Triple("first_name", "First name", KeyboardType.Text), Triple("last_name", "Last name", KeyboardType.Text),
        Triple("job_title", "Job title", KeyboardType.Text), Triple("email", "Email", KeyboardType.Email),
        Triple("phone", "Phone", KeyboardType.Phone), Triple("location", "Location", KeyboardType.Text),
        Triple("linkedin_url", "LinkedIn URL", KeyboardType.Uri), Triple("notes", "Notes", KeyboardType.Text),
    ) else listOf(
        Triple("name", "Name", KeyboardType.Text), Triple("domain", "Website", KeyboardType.Uri),
        Triple("industry", "Industry", KeyboardType.Text), Triple("employee_count", "Employees", KeyboardType.Number),
        Triple("founded_year", "Founded", KeyboardType.Number), Triple("linkedin_url", "LinkedIn URL", KeyboardType.Uri),
        Triple("description", "Description", KeyboardType.Text),
    )
    // original maps each field key to its text, or "" when absent. The draft starts as a copy, and
    // both are remembered per record, so a reloaded record resets unsaved edits.
    val original = remember(r) { fields.associate { (key, _, _) -> key to r.text(key).orEmpty() } }
    val draft = remember(r) { mutableStateOf(original) }
    val saving = remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    // The company state is seeded from model.company once, when the sheet first composes.
    val company = remember { mutableStateOf(model.company) }
    RecordSheet(if (person) "Edit person" else "Edit company", onDismiss) {
        RecordEditSheetBody(person, fields, draft, original, saving, model, picking, company, scope, onDismiss)
    }
}

/** Picks the contact to keep; this one is merged into it. */
@Composable
fun RecordMergeSheet(id: String, onDismiss: () -> Unit, onMerged: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val merging = remember { mutableStateOf(false) }
    RecordSheet("Merge into…", onDismiss) {
        // The search leaves out this contact itself. A pick is ignored when it is null or while a
        // merge is already running.
        RecordSearchPicker(
            search = { q -> RecordsService.searchContacts(q).filter { it.id != id } },
            placeholder = "Search people...",
            onSelect = { keep -> if (keep != null && !merging.value) scope.launch { mergeContacts(keep, id, onDismiss, onMerged, merging) } },
        )
    }
}

/** Schedules a meeting with the person. */
@Composable
fun RecordScheduleMeetingSheet(email: String?, personName: String?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(personName?.let { "Meeting with $it" } ?: "Meeting") }
    // The default start is tomorrow at 10:00 local time, with seconds and nanos cleared, for a
    // 30-minute meeting.
    val start = remember { mutableStateOf(LocalDateTime.now().plusDays(1).withHour(10).withMinute(0).withSecond(0).withNano(0)) }
    val minutes = remember { mutableStateOf(30) }
    val meet = remember { mutableStateOf(true) }
    val description = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    RecordSheet("Schedule meeting", onDismiss) {
        // The content object is built once and remembered, so it keeps the same captured states on
        // every recomposition. It is then invoked with the sheet's column scope.
        val body = remember { ScheduleMeetingSheetContent(email, scope, personName, onDismiss, title, start, minutes, meet, description, saving) }
        body(this)
    }
}

/** Lists the sequences; tapping one enrolls [contactIds]. */
@Composable
fun RecordSequencePicker(contactIds: List<String>, onDismiss: () -> Unit, onPicked: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var sequences by remember { mutableStateOf<List<JsonObject>?>(null) }
    val enrolling = remember { mutableStateOf<String?>(null) }
    // A failed fetch becomes an empty list, so the sheet shows "No sequences yet." instead of
    // staying on the spinner.
    LaunchedEffect(Unit) { sequences = runCatching { RecordsService.list("/api/sequences", emptyMap()) }.getOrDefault(emptyList()) }
    RecordSheet("Add to sequence", onDismiss) {
        val list = sequences
        when {
            list == null -> Loading()
            list.isEmpty() -> Text("No sequences yet.", style = Type.secondary)
            else -> list.forEach { seq ->
                Text(
                    (seq.text("name") ?: "Sequence") + if (enrolling.value == seq.id) " …" else "", style = Type.body,
                    modifier = Modifier.fillMaxWidth().tap(enabled = enrolling.value == null) {
                        scope.launch { enrollInSequence(seq, contactIds, { onPicked(seq.id) }, onDismiss, enrolling) }
                    }.padding(vertical = 10.dp),
                )
            }
        }
    }
}

/** Creates a task on the record. */
@Composable
fun RecordCreateTaskSheet(entity: String, entityId: String, onDismiss: () -> Unit, onSave: () -> Unit) {
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    val type = remember { mutableStateOf("custom") }
    val notes = remember { mutableStateOf("") }
    val hasDue = remember { mutableStateOf(false) }
    // The task starts as type "custom" with no due date. The due value defaults to this time
    // tomorrow for when one is switched on.
    val due = remember { mutableStateOf(LocalDateTime.now().plusDays(1)) }
    val typeOpen = remember { mutableStateOf(false) }
    RecordSheet("Create task", onDismiss) {
        with(RecordCreateTaskSheetBody(scope, entity, entityId, onSave, onDismiss, typeOpen, type, notes, hasDue, due, saving)) { invoke() }
    }
}

/** Writes an email to [to] and sends it through the mail API. */
@Composable
fun RecordComposeSheet(to: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var recipient by remember { mutableStateOf(to) }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    RecordSheet("New email", onDismiss) {
        RecordSheetField("To") { RecordTextField(recipient, { recipient = it }) }
        RecordSheetField("Subject") { RecordTextField(subject, { subject = it }) }
        RecordSheetField("Message") { RecordTextField(body, { body = it }, multiline = true) }
        // Send is enabled only when not already sending and the recipient isn't blank. The
        // recipient is trimmed before posting.
        RecordPrimaryButton(text = if (sending) "Sending..." else "Send", enabled = !sending && recipient.isNotBlank(), onClick = {
            sending = true
            scope.launch {
                runCatching { RecordsService.post("/api/email/send", mapOf("to" to recipient.trim(), "subject" to subject, "body" to body)) }
                    .onSuccess { Toasts.show("Email sent"); onDismiss() }
                    .onFailure { toastError(it, "Could not send the email.") }
                // Reset after the success or failure branch has run, so the button becomes usable
                // again either way.
                sending = false
            }
        })
    }
}

/** Adds or edits one experience row. */
@Composable
fun RecordExperienceSheet(contactId: String, editing: JsonObject?, onDismiss: () -> Unit, onSave: () -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(editing?.text("title").orEmpty()) }
    val companyName = remember { mutableStateOf(editing?.text("company_name").orEmpty()) }
    val companyId = remember { mutableStateOf(editing?.text("company_id")) }
    val picking = remember { mutableStateOf(false) }
    val location = remember { mutableStateOf(editing?.text("location").orEmpty()) }
    val current = remember { mutableStateOf(editing?.flag("is_current") ?: false) }
    // Only the first ten characters are parsed as an ISO date, so "2021-03-01T00:00:00Z" gives
    // 2021-03-01. A missing or unparseable date gives null.
    val start = remember { mutableStateOf(editing?.raw("start_date")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }) }
    val end = remember { mutableStateOf(editing?.raw("end_date")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }) }
    val description = remember { mutableStateOf(editing?.text("description").orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    RecordSheet(if (editing == null) "Add experience" else "Edit experience", onDismiss) {
        RecordExperienceSheetContent(editing, scope, contactId, onSave, onDismiss, title, companyName, companyId, picking, location, current, start, end, description, saving)
    }
}

/** Adds or edits one education row. */
@Composable
fun RecordEducationSheet(contactId: String, editing: JsonObject?, nextSortOrder: Int, onDismiss: () -> Unit, onSave: () -> Unit) {
    val scope = rememberCoroutineScope()
    val school = remember { mutableStateOf(editing?.text("school_name").orEmpty()) }
    val degree = remember { mutableStateOf(editing?.text("degree").orEmpty()) }
    val field = remember { mutableStateOf(editing?.text("field_of_study").orEmpty()) }
    // Education years are kept as the raw start_date and end_date text rather than parsed dates.
    val startYear = remember { mutableStateOf(editing?.text("start_date").orEmpty()) }
    val endYear = remember { mutableStateOf(editing?.text("end_date").orEmpty()) }
    val description = remember { mutableStateOf(editing?.text("description").orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    RecordSheet(if (editing == null) "Add education" else "Edit education", onDismiss) {
        with(RecordEducationSheetBody(editing, scope, contactId, nextSortOrder, onSave, onDismiss, school, degree, field, startYear, endYear, description, saving)) { invoke() }
    }
}

// ── Actions of the person page ──

internal fun autoRelationship(scope: CoroutineScope, model: RecordDetailModel) { scope.launch { clearRelationship(model) } }
internal fun setRelationship(scope: CoroutineScope, model: RecordDetailModel, value: String) { scope.launch { saveRelationship(model, value) } }
/**
 * Each of these launches in the given scope and returns at once. For example, addTask requests
 * /api/tasks?linked_entity_type=contact&linked_entity_id=<id>, and a failed request leaves
 * model.tasks as it was.
 */
internal fun addTask(scope: CoroutineScope, model: RecordDetailModel) {
    scope.launch { runCatching { RecordsService.list("/api/tasks", mapOf("linked_entity_type" to "contact", "linked_entity_id" to model.id)) }.onSuccess { model.tasks = it } }
}
/**
 * Refetches the contact's experience rows and replaces model.experience only on success. The role
 * menu calls this after each change.
 */
internal fun addExperience(scope: CoroutineScope, model: RecordDetailModel) {
    scope.launch { runCatching { RecordsService.list("/api/experience", mapOf("contact_id" to model.id)) }.onSuccess { model.experience = it } }
}
/**
 * Refetches the contact's education rows and replaces model.education only on success.
 */
internal fun addEducation(scope: CoroutineScope, model: RecordDetailModel) {
    scope.launch { runCatching { RecordsService.list("/api/education", mapOf("contact_id" to model.id)) }.onSuccess { model.education = it } }
}
internal fun deleteRecord(scope: CoroutineScope, model: RecordDetailModel, nav: AppNav) { scope.launch { personDetailDelete(model, nav) } }
/** Undoes the person's last enrichment (the first commit's personDetailRestoreEnrichment), then hands the cleared
 *  snapshot to [setUndoable]. */
internal fun undoEnrichment(scope: CoroutineScope, id: String, model: RecordDetailModel, setUndoable: (JsonElement?) -> Unit) {
    scope.launch {
        // The state starts as JsonNullValue, not null, so setUndoable(null) runs only when
        // personDetailRestoreEnrichment sets the state to null.
        val state = mutableStateOf<JsonElement?>(JsonNullValue)
        personDetailRestoreEnrichment(id, model, state)
        if (state.value == null) setUndoable(null)
    }
}
