/*
 * Shows one deal's detail page and its in-place editors. The screen keeps one DealDetailModel per
 * id, loads it when the id first appears, and hands the model to the header, info cards, overview,
 * tabs and sidebar, which each draw nothing until the deal or its data is present. Each field edit
 * calls model.update with the field's wire key, the new value and a lambda that copies the deal
 * with that value. The text editors share DealTextSheet: its extra block draws any controls above
 * Save and returns the function that Save calls with the trimmed text, after which the sheet
 * closes.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.records.RecordTabMemory
import company.thetool.everything.features.records.text
import company.thetool.everything.features.tasks.TaskCreateSheet
import company.thetool.everything.features.tasks.TasksService
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.BlockText
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.SheetTitle
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.tap
import java.time.LocalDate

/** The detail tabs, key to label. */
internal val dealTabs: List<Pair<String, String>> = listOf(
    "overview" to "Overview",
    "activity" to "Activity",
    "emails" to "Emails",
    "comments" to "Comments",
)

/** `/deals/<id>`: the deal's header, tabs, info cards and sidebar; edit and delete in the bar. */
@Composable
fun DealDetailScreen(id: String) {
    // Keyed on id, so recomposition keeps the same model and a new model is made only when the id
    // changes.
    val model = remember(id) { DealDetailModel(id) }
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val taskOpen = remember { mutableStateOf(false) }
    // The tab state takes RecordTabMemory's value for "deal" and "overview" only when it is first
    // remembered; later changes to that memory don't reach it.
    val tab = remember { mutableStateOf(RecordTabMemory.get("deal", "overview")) }
    val editing = remember { mutableStateOf(false) }
    // Runs loadDeal once for each id; if the id changes, the running load is cancelled and started
    // again for the new id.
    LaunchedEffect(id) { loadDeal(model) }
    // The title shows "Deal" until the record loads. listOfNotNull keeps Edit and Delete out of
    // the bar until then. Delete goes back right after calling DealsStore.delete, without waiting
    // on it.
    Page(
        title = model.deal?.name ?: "Deal",
        actions = listOfNotNull(
            model.deal?.let { PageBarAction("Edit", Icon.edit, onClick = { editing.value = true }) },
        ),
        extraActions = listOfNotNull(
            model.deal?.let { d ->
                PageBarAction("Delete", Icon.trash, destructive = true, onClick = { DealsStore.delete(d.id); nav.back() })
            },
        ),
    ) { padding ->
        PullRefresh(onRefresh = { model.loadDetail() }, topInset = padding.calculateTopPadding()) {
            // Pull-to-refresh calls model.loadDetail, not the loadDeal used on first entry.
            DealDetailBody(padding, model, taskOpen, tab)
        }
    }
    // Copied into a local so both sheets get a non-null deal. If the deal is null, neither sheet
    // shows, even when its flag is set.
    val deal = model.deal
    if (taskOpen.value && deal != null) {
        // The new task is pre-linked to this deal by id and name. After a task is created, the
        // deal's tasks are refreshed in the screen's scope.
        TaskCreateSheet(
            members = emptyList(),
            initialAssignee = null,
            initialOption = TasksService.RecordOption(deal.id, TasksService.RecordOption.Kind.Deal, deal.name, null, null, null),
            onDismiss = { taskOpen.value = false },
            onCreated = { scope.launch { refreshDealTasks(model) } },
        )
    }
    if (editing.value && deal != null) {
        val links = model.data
        // When model.data is null, the form gets null link lists rather than empty ones. On save,
        // the record goes to DealsStore.saved and then the model reloads.
        DealFormSheet(DealFormRequest.Edit(deal, links?.contacts?.map { DealPick(it.id, it.name, it.imageUrl) }, links?.companies?.map { DealPick(it.id, it.name, it.logoUrl) }), deal.pipelineId, onDismiss = { editing.value = false }, onSaved = { saved ->
            DealsStore.saved(saved)
            scope.launch { model.load() }
        })
    }
}

/** Name, stage and value at the top of the deal. */
@Composable
internal fun DealHeader(model: DealDetailModel, data: DealDetailData, onTask: () -> Unit) {
    val deal = data.deal
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(deal.name, style = Type.sans(24.sp, color = Palette.ink))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            DealStagePill(model.stage, deal.stage)
            DealPriorityChip(deal.priority)
            // The amount comes from model.value.displayValue, not from the raw deal.amount.
            Text(DealFormat.money(model.value.displayValue, deal.currency), style = Type.sans(15.sp, color = Palette.ink))
            // Labelled as the list and board label it: TCV unlabelled, one-time as 1×.
            model.value.displayLabel.takeIf { it != "TCV" }?.let { Text(if (it == "One-time") "1×" else it, style = Type.sans(11.sp, color = Palette.secondary)) }
        }
        // Zero open tasks gets its own wording; any other count is printed as it is.
        Text(
            if (model.openTasks == 0) "No open tasks · Add a task" else "${model.openTasks} open tasks · Add a task",
            style = Type.sans(13.sp, color = Palette.secondary),
            modifier = Modifier.padding(top = 2.dp),
        )
        company.thetool.everything.ui.kit.OatButton("Add task", onClick = onTask)
    }
}

/** The deal's fields: amount, priority, billing, contract, dates, when it was created; priority, billing and auto-renewal are edited in place. */
@Composable
internal fun DealInfoCards(model: DealDetailModel) {
    // Returns before remembering any editor state, so nothing draws and no editor opens until the
    // deal has loaded.
    val deal = model.deal ?: return
    // Which editor is open: the close date's picker, the contract length, the user count or the description.
    val datePick = remember { mutableStateOf<String?>(null) }
    // Each editor has its own flag. prompt and writing open their sheets only when they hold
    // "user_count" and "description", the strings checked below.
    val lengthOpen = remember { mutableStateOf(false) }
    val prompt = remember { mutableStateOf<String?>(null) }
    val writing = remember { mutableStateOf<String?>(null) }
    DealCard {
        DealCardLabel("Details")
        InfoLine("Amount", DealFormat.money(deal.amount, deal.currency))
        // Each Deal*Text and Choice helper returns a composable lambda, and the trailing () draws
        // it inside the line.
        InfoLine("Currency") { DealCurrencyText(deal)() }
        InfoLine("Priority") { DealPriorityChoice(deal, model)() }
        InfoLine("Billing") { DealBillingChoice(deal, model)() }
        InfoLine("Contract") { DealLengthText(deal, lengthOpen)() }
        InfoLine("Users") { DealUserCountText(deal, prompt)() }
        // Shows "-" when longDay returns null, for example when there is no start date.
        InfoLine("Start date", DealFormat.longDay(deal.startDate) ?: "-")
        InfoLine("Close date") { DealCloseDateText(deal, datePick)() }
        InfoLine("Auto-renewal") { DealRenewalSwitch(deal, model)() }
        InfoLine("Description") { Column(Modifier.heightIn(max = 72.dp)) { DealDescriptionText(deal, Type.sans(14.sp), writing) } }
        InfoLine("Created") { DealCreatedAtText(deal) }
    }
    // The sheet stays open while datePick holds any string; its contents are not read here.
    if (datePick.value != null) StandardSheet(onDismiss = { datePick.value = null }) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SheetTitle("Close date")
            // The picker opens on the current close date, or on today when DealFormat.day returns
            // null.
            val day = DealFormat.day(deal.expectedCloseDate) ?: LocalDate.now()
            // The picked day is stored as LocalDate.toString gives it, in ISO-8601 year-month-day
            // form, and the sheet closes.
            BrandDatePicker(day.atStartOfDay(), parts = DateParts.Date, inline = true, onValueChange = { picked ->
                val v = picked.toLocalDate().toString()
                model.update("expected_close_date", v) { it.copy(expectedCloseDate = v) }
                datePick.value = null
            })
        }
    }
    // The field starts from the contract length, or from 1 when there is none.
    if (lengthOpen.value) DealTextSheet("Contract length", (deal.contractLength ?: 1).toString(), KeyboardType.Number, onDismiss = { lengthOpen.value = false }) {
        // The unit starts as the deal's unit, or "year" when there is none. It lives only in this
        // sheet while the rows change it.
        var unit by remember { mutableStateOf(deal.contractLengthUnit ?: "year") }
        // Each contract unit destructures to its value and singular label; the third part is
        // unused.
        DealFormat.contractUnits.forEach { (v, one, _) -> MenuRow(one, checked = v == unit, onClick = { unit = v }) }
        val save: (String) -> Unit = { text ->
            text.toIntOrNull()?.takeIf { it > 0 }?.let { n ->
                model.update("contract_length", n) { it.copy(contractLength = n) }
                // The unit is sent only when it differs from the deal's. Text such as "0", "-2" or
                // "abc" fails the parse or the positive check, so neither field is sent, yet Save
                // still closes the sheet.
                if (unit != deal.contractLengthUnit) model.update("contract_length_unit", unit) { it.copy(contractLengthUnit = unit) }
            }
        }
        // The last expression is the lambda that DealTextSheet hands to Save.
        save
    }
    // Opens with an empty field when there is no user count. Text that doesn't parse is dropped,
    // but zero and negative numbers are sent, unlike the contract length.
    if (prompt.value == "user_count") DealTextSheet("Users", deal.userCount?.toString().orEmpty(), KeyboardType.Number, onDismiss = { prompt.value = null }) {
        { text -> text.toIntOrNull()?.let { n -> model.update("user_count", n) { it.copy(userCount = n) } } }
    }
    // Save trims first, so "   " becomes "" and is stored as null, clearing the description.
    if (writing.value == "description") DealTextSheet("Description", deal.description.orEmpty(), KeyboardType.Text, onDismiss = { writing.value = null }) {
        { text -> model.update("description", text.ifBlank { null }) { it.copy(description = text.ifBlank { null }) } }
    }
}

/** A sheet editing one value as text; [extra] draws what goes above Save and hands back what Save does with the text. */
@Composable
private fun DealTextSheet(title: String, initial: String, keyboard: KeyboardType, onDismiss: () -> Unit, extra: @Composable () -> ((String) -> Unit)) {
    // Seeded from initial only once, so changes to initial while the sheet is open don't reset
    // what was typed.
    var text by remember { mutableStateOf(initial) }
    StandardSheet(onDismiss = onDismiss) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SheetTitle(title)
            // Text fields get at least three lines and may wrap; number fields stay on a single
            // line.
            PlainField(text, { text = it }, title, Modifier.fillMaxWidth(), keyboardType = keyboard, singleLine = keyboard != KeyboardType.Text, minLines = if (keyboard == KeyboardType.Text) 3 else 1)
            // extra runs during composition, so its rows draw between the field and Save, and its
            // result becomes the Save action.
            val save = extra()
            // The text is trimmed before save receives it, and the sheet is dismissed after save
            // returns.
            OatButton("Save", onClick = { save(text.trim()); onDismiss() })
        }
    }
}

/** The deal's MEDDPICC: each section's answer, or its hint; a tap edits it. */
@Composable
internal fun DealMeddpiccCard(model: DealDetailModel) {
    // With no deal there is no card and no editor state.
    val deal = model.deal ?: return
    var editing by remember { mutableStateOf<Meddpicc.Section?>(null) }
    DealCard {
        // The count is the number of non-blank answers, or null when the deal has no MEDDPICC map.
        DealCardLabel("MEDDPICC", deal.meddpicc?.count { it.value.isNotBlank() })
        Meddpicc.sections.forEach { section ->
            val answer = deal.meddpicc?.get(section.key)?.takeIf { it.isNotBlank() }
            // tap comes before padding, so the padded area also opens that section's editor.
            Row(Modifier.fillMaxWidth().tap { editing = section }.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(section.letter, style = Type.sans(14.sp, color = Palette.ink), modifier = Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(section.label, style = Type.sans(13.sp, color = Palette.secondary))
                    // A missing or blank answer shows the section's hint in the secondary colour
                    // instead.
                    Text(answer ?: section.hint, style = Type.sans(14.sp, color = if (answer == null) Palette.secondary else Palette.ink))
                }
            }
        }
    }
    // The editor opens on the stored answer, blank ones included. Save adds to the map, replacing
    // only this key: with {"m" to "a"}, saving "b" for "e" sends {"m" to "a", "e" to "b"}. A blank
    // save stores "" and does not remove the key.
    editing?.let { section ->
        DealTextSheet(section.label, deal.meddpicc?.get(section.key).orEmpty(), KeyboardType.Text, onDismiss = { editing = null }) {
            { text ->
                val next = deal.meddpicc.orEmpty() + (section.key to text)
                model.update("meddpicc", next) { it.copy(meddpicc = next) }
            }
        }
    }
}

/**
 * Label and value split the row 40 to 60 by weight.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, style = Type.sans(13.sp, color = Palette.secondary), modifier = Modifier.weight(0.4f))
        Text(value, style = Type.sans(14.sp, color = Palette.ink), modifier = Modifier.weight(0.6f))
    }
}

/** A line whose value is edited in place by [value]. */
@Composable
private fun InfoLine(label: String, value: @Composable () -> Unit) {
    // Same split as the text variant, but the value is a composable and the row is centred
    // vertically to suit chips and switches.
    Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = Type.sans(13.sp, color = Palette.secondary), modifier = Modifier.weight(0.4f))
        Box(Modifier.weight(0.6f)) { value() }
    }
}

/** The brief, notes and the linked people and companies. */
@Composable
internal fun DealOverview(model: DealDetailModel) {
    // Draws nothing until model.data is loaded.
    val data = model.data ?: return
    val nav = LocalNav.current
    DealBriefPane(model)
    // The notes card is skipped when the notes are null or only whitespace.
    data.deal.notes?.takeIf { it.isNotBlank() }?.let { DealCard { DealCardLabel("Notes"); Text(it, style = Type.body) } }
    if (data.contacts.isNotEmpty() || data.companies.isNotEmpty()) DealCard {
        // The count adds both lists, so two people and one company show 3.
        DealCardLabel("People & companies", data.contacts.size + data.companies.size)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // People open /people/<id>; companies open /companies/<id> below.
            data.contacts.forEach { p -> DealEntityPill(p.name, p.imageUrl, onClick = { nav.open("/people/${p.id}") }) }
            data.companies.forEach { c -> DealEntityPill(c.name, c.logoUrl, isCompany = true, onClick = { nav.open("/companies/${c.id}") }) }
        }
    }
}

/** The activity timeline, the linked email conversations or the comments. */
@Composable
internal fun DealTabContent(model: DealDetailModel, tab: String) {
    // Only "comments", "activity" and "emails" draw here; any other tab key draws nothing from
    // this function.
    when (tab) {
        "comments" -> DealCommentsPane(model.id)
        "activity" -> DealCard {
            DealCardLabel("Activity", model.data?.activity?.size)
            val logs = model.data?.activity.orEmpty()
            if (logs.isEmpty()) Text("No activity yet", style = Type.secondary)
            // Each line is the label of the action, or of event_type, or of "" when both are
            // missing. The actor name follows after " · " only when present, then the relative
            // time.
            logs.forEach { log ->
                Text(
                    "${DealActivityLabels.label(log.text("action") ?: log.text("event_type") ?: "")}${log.text("_actor_name")?.let { " · $it" }.orEmpty()} · ${DealFormat.relative(log.text("created_at"))}",
                    style = Type.sans(13.sp, color = Palette.ink),
                    modifier = Modifier.padding(vertical = 3.dp),
                )
            }
        }
        "emails" -> {
            // Loads the conversations when the Emails tab first composes for this id.
            LaunchedEffect(model.id) { model.loadConversations() }
            DealCard {
                val threads = model.conversations
                DealCardLabel("Emails", threads?.size)
                // null means still loading; an empty list means no emails.
                if (threads.isNullOrEmpty()) Text(if (threads == null) "Loading…" else "No emails yet", style = Type.secondary)
                threads.orEmpty().forEach { c ->
                    Text(c.text("subject") ?: c.text("last_message_preview") ?: "(no subject)", style = Type.sans(14.sp, color = Palette.ink), modifier = Modifier.padding(vertical = 3.dp))
                }
            }
        }
    }
}

/** Products, the plan (or making one), MEDDPICC and the deal's meeting. */
@Composable
internal fun DealSidebar(model: DealDetailModel) {
    val data = model.data ?: return
    val nav = LocalNav.current
    // The products card is skipped when there are no products.
    if (data.products.isNotEmpty()) DealCard {
        DealCardLabel("Products", data.products.size)
        data.products.forEach { p -> InfoLine(p.name, DealFormat.money(p.price, p.currency)) }
    }
    // With a plan, its card shows; otherwise the elvis branch draws the create card.
    data.plan?.let { plan ->
        DealCard {
            DealCardLabel("Plan")
            InfoLine(plan.title, "${plan.taskDone}/${plan.taskTotal} tasks")
            plan.status?.let { DealPill { DealSidebarPillText(it) } }
            plan.currentStageTitle?.let { InfoLine("Stage", it) }
        }
    } ?: DealCard {
        // No plan yet: one is made for the deal and opened.
        val scope = rememberCoroutineScope()
        // While creating is true, the button reads "Creating…" and is disabled, so repeated taps
        // are ignored. createDealPlan gets the flag to set and clear.
        val creating = remember { mutableStateOf(false) }
        DealCardLabel("Plan")
        OatButton(if (creating.value) "Creating…" else "Create plan", enabled = !creating.value, onClick = { scope.launch { createDealPlan(model, creating, nav) } })
    }
    DealMeddpiccCard(model)
    // The meeting card shows only when there is a recent meeting. The title falls back to
    // "Meeting" and the date to "-".
    data.recentMeeting?.let { m ->
        DealCard {
            DealCardLabel("Meeting")
            InfoLine(m.title ?: "Meeting", DealFormat.longDay(m.startAt) ?: "-")
        }
    }
}

/** Stand-in bars while the deal loads. */
@Composable
internal fun DealDetailSkeleton() {
    // A title bar, a subtitle bar and four body bars, in a fixed layout.
    SkeletonPulse {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BlockText("", w = 220.dp, h = 28.dp)
            BlockText("", w = 160.dp, h = 18.dp)
            repeat(4) { BlockText("", w = 300.dp, h = 16.dp) }
        }
    }
}
