/*
 * Keeps each field of the new/edit deal sheet as remembered Compose state, seeded from the deal
 * being edited or from defaults, and passes all of it positionally to DealSheetContent for layout.
 * On save, the typed per-cycle rate is turned back into a contract total, and the deal is created
 * or updated through DealsService before its people and company links are replaced. A shared
 * `open` key lets only one picker menu show at a time, while `picking` opens the multi-select
 * sheet for people or companies. The small builders near the end wrap field composables as
 * ColumnScope lambdas for the content layout.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import company.thetool.everything.features.records.RecordPickerField
import company.thetool.everything.features.records.RecordSheetField
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.PopupPicker
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.features.records.text
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * The new/edit deal sheet: holds every field's state, seeded from the deal being edited (or the
 * defaults and the requested stage for a new one), and lays it out through [DealSheetContent].
 */
@Composable
fun DealFormSheet(
    request: DealFormRequest,
    pipelineId: String?,
    onDismiss: () -> Unit,
    onSaved: (DealRecord) -> Unit,
) {
    // Null for a New request, so every seed below falls back to its default.
    val editing = (request as? DealFormRequest.Edit)?.deal
    // The edited deal's pipeline wins over the argument, and a missing pipeline becomes an empty
    // string; the calls below turn it back into null with ifEmpty.
    val pipeline = editing?.pipelineId ?: pipelineId.orEmpty()
    val scope = rememberCoroutineScope()
    fun <T> state(v: T) = mutableStateOf(v)
    val name = remember { state(editing?.name.orEmpty()) }
    // Uses the edited deal's stage, or else the stage carried by a New request; it can stay null
    // here until the effect below fills in the first loaded stage.
    val stage = remember { state(editing?.stage ?: (request as? DealFormRequest.New)?.stage) }
    // Reads whatever stages the store already holds, so the picker has options before the refresh
    // below finishes.
    val stages = remember { state(DealsStore.stages(pipeline.ifEmpty { null })) }
    val open = remember { state<String?>(null) }
    val priority = remember { state(editing?.priority ?: "medium") }
    val currency = remember { state(editing?.currency ?: "USD") }
    // The field holds the rate per billing cycle; the deal stores its contract total.
    val amount = remember { state(editing?.let { d -> d.amount?.let { plainNumber(DealValue.rate(it, DealValue.months(d.contractLength, d.contractLengthUnit), DealValue.cycleMonths(d.billingCycle))) } }.orEmpty()) }
    val userCount = remember { state(editing?.userCount?.toString().orEmpty()) }
    val billingCycle = remember { state(editing?.billingCycle ?: "annual") }
    // A deal with no contract length starts at "1", so a new deal defaults to one year.
    val contractLength = remember { state((editing?.contractLength ?: 1).toString()) }
    val contractUnit = remember { state(editing?.contractLengthUnit ?: "year") }
    val discountType = remember { state(editing?.discountType ?: "none") }
    // A stored discount of 0.0 shows as an empty field rather than "0".
    val discountValue = remember { state(editing?.discountValue?.takeIf { it != 0.0 }?.let { plainNumber(it) }.orEmpty()) }
    val autoRenewal = remember { state(editing?.autoRenewal ?: false) }
    // A new deal defaults to today, but an edited deal with no start date stays null because
    // takeIf only passes when nothing is being edited.
    val startDate = remember { state(DealFormat.day(editing?.startDate) ?: LocalDate.now().takeIf { editing == null }) }
    val closeDate = remember { state(DealFormat.day(editing?.expectedCloseDate)) }
    // Links preloaded on an Edit request are used first; otherwise the deal's contacts are read
    // from the store by id, and a new deal starts with none.
    val people = remember { state((request as? DealFormRequest.Edit)?.people ?: editing?.let { d -> DealsStore.contacts(d.id).map { DealPick(it.id, it.name, it.imageUrl) } }.orEmpty()) }
    // Holds "people" or another key while the multi-select sheet is open, and null otherwise.
    val picking = remember { state<String?>(null) }
    val companies = remember { state((request as? DealFormRequest.Edit)?.companies ?: editing?.let { d -> DealsStore.companies(d.id).map { DealPick(it.id, it.name, it.imageUrl) } }.orEmpty()) }
    val description = remember { state(editing?.description.orEmpty()) }
    val notes = remember { state(editing?.notes.orEmpty()) }
    val error = remember { state<String?>(null) }
    val saving = remember { state(false) }
    // Snapshot of the rate text as first shown, which save compares against to tell whether the
    // user changed the rate.
    val loadedRate = remember { state(amount.value) }

    // Keyed on pipeline, so it reruns when the pipeline changes; it only fills the stage while it
    // is still null, so an edited or requested stage is kept.
    LaunchedEffect(pipeline) {
        DealsStore.loadStages(pipeline.ifEmpty { null })
        stages.value = DealsStore.stages(pipeline.ifEmpty { null })
        if (stage.value == null) stage.value = stages.value.firstOrNull()?.value
    }
    // True only for the exact value "one-time".
    val oneTime = billingCycle.value == "one-time"
    // Gives the unit label for the rate; "annual" and any unlisted cycle fall through to "year".
    val cycleUnit = when (billingCycle.value) {
        "monthly" -> "month"
        "quarterly" -> "quarter"
        "semi-annual" -> "half-year"
        else -> "year"
    }
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        // DealSheetContent returns a ColumnScope lambda that is invoked with the sheet's scope;
        // its arguments are positional, so their order must match its parameter list.
        DealSheetContent(
            editing, onDismiss, scope, pipeline, onSaved,
            name, stage, stages, open, priority, currency, oneTime, cycleUnit, amount,
            userCount, billingCycle, contractLength, contractUnit, discountType, discountValue,
            autoRenewal, startDate, closeDate, people, picking, companies, description, notes,
            error, saving, loadedRate,
        )(this)
        // Any key other than "people" edits the companies list, and dismissing the sheet clears
        // the key, which closes it.
        picking.value?.let { which ->
            DealPickSheet(which, if (which == "people") people else companies) { picking.value = null }
        }
    }
}

/** Saves the form: creates the deal (or patches the one being edited), then replaces its links. */
internal suspend fun save(
    editing: DealRecord?,
    pipelineId: String?,
    onSaved: (DealRecord) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    contractLength: MutableState<String>,
    contractUnit: MutableState<String>,
    amount: MutableState<String>,
    loadedRate: MutableState<String>,
    billingCycle: MutableState<String>,
    description: MutableState<String>,
    stage: MutableState<String?>,
    currency: MutableState<String>,
    startDate: MutableState<LocalDate?>,
    closeDate: MutableState<LocalDate?>,
    priority: MutableState<String>,
    userCount: MutableState<String>,
    autoRenewal: MutableState<Boolean>,
    discountType: MutableState<String>,
    discountValue: MutableState<String>,
    notes: MutableState<String>,
    people: MutableState<List<DealPick>>,
    companies: MutableState<List<DealPick>>,
) {
    // A whitespace-only name is rejected before the saving flag is set, so no request is sent.
    val title = name.value.trim()
    if (title.isEmpty()) {
        error.value = "Name is required."
        return
    }
    error.value = null
    saving.value = true
    // A contract length that does not parse as an Int reaches DealValue.months as null.
    val months = DealValue.months(contractLength.value.toIntOrNull(), contractUnit.value)
    val cycle = DealValue.cycleMonths(billingCycle.value)
    // An untouched rate on an unchanged contract keeps the stored total (no rounding drift).
    val keep = editing != null && amount.value == loadedRate.value &&
        months == DealValue.months(editing.contractLength, editing.contractLengthUnit) && cycle == DealValue.cycleMonths(editing.billingCycle)
    // When `keep` is false, the typed rate is converted to a total with DealValue.tcv; a rate that
    // does not parse sends a null amount. Blank description and notes are sent as null.
    val payload = mapOf(
        "name" to title,
        "description" to description.value.trim().ifEmpty { null },
        "stage" to stage.value,
        "amount" to if (keep) editing?.amount else amount.value.toDoubleOrNull()?.let { DealValue.tcv(it, months, cycle) },
        "currency" to currency.value,
        "priority" to priority.value,
        // A deal edited without a start date keeps none unless a day is picked.
        "start_date" to startDate.value?.toString(),
        "expected_close_date" to closeDate.value?.toString(),
        "contract_length" to contractLength.value.toIntOrNull(),
        "contract_length_unit" to contractUnit.value,
        "auto_renewal" to autoRenewal.value,
        "billing_cycle" to billingCycle.value,
        "user_count" to userCount.value.toIntOrNull(),
        "discount_type" to discountType.value,
        "discount_value" to (if (discountType.value == "none") 0.0 else discountValue.value.toDoubleOrNull() ?: 0.0),
        "notes" to notes.value.trim().ifEmpty { null },
    )
    // Failures from create, update, or a rethrown link failure land in the outer catch and show on
    // the form.
    try {
        // A new deal goes to the pipelineId argument (empty when null), not to the pipeline
        // resolved from an edited deal.
        val record = if (editing == null) DealsService.create(payload, pipelineId.orEmpty())
        else DealsService.update(editing.id, payload)
        // A null record counts as a failure without an exception, so the sheet stays open and
        // shows the error.
        if (record == null) {
            error.value = "Couldn't save the deal."
        } else {
            try {
                // The full id lists are sent, so links that were unpicked are removed as well.
                DealsService.syncLinks(record.id, people.value.map { it.id }, companies.value.map { it.id })
            } catch (e: Exception) {
                // A deal that was just created is kept and reported even if its links couldn't be set.
                if (editing != null || e is java.util.concurrent.CancellationException) throw e
                // Only a newly created deal reaches this line; an edited deal's link failure was
                // rethrown to the outer catch.
                Toasts.error("Couldn't link the deal's people and companies")
            }
            // Success order: haptic feedback, then the caller gets the record, then the sheet
            // closes.
            Haptic.success()
            onSaved(record)
            onDismiss()
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine actually stops instead of being shown as a
        // form error.
        if (e is java.util.concurrent.CancellationException) throw e
        error.value = e.message ?: "Couldn't save the deal."
    }
    // Reached after success or after a reported failure; an exception that is rethrown skips this
    // line.
    saving.value = false
}

/** The save button's coroutine body. */
internal fun SaveDealAction(
    editing: DealRecord?, pipelineId: String?, onSaved: (DealRecord) -> Unit, onDismiss: () -> Unit,
    name: MutableState<String>, error: MutableState<String?>, saving: MutableState<Boolean>,
    contractLength: MutableState<String>, contractUnit: MutableState<String>, amount: MutableState<String>,
    loadedRate: MutableState<String>, billingCycle: MutableState<String>, description: MutableState<String>,
    stage: MutableState<String?>, currency: MutableState<String>, startDate: MutableState<LocalDate?>,
    closeDate: MutableState<LocalDate?>, priority: MutableState<String>, userCount: MutableState<String>,
    autoRenewal: MutableState<Boolean>, discountType: MutableState<String>, discountValue: MutableState<String>,
    notes: MutableState<String>, people: MutableState<List<DealPick>>, companies: MutableState<List<DealPick>>,
): suspend CoroutineScope.() -> Unit = {
    DealFormSheetSave(
        editing, pipelineId, onSaved, onDismiss, name, error, saving, contractLength, contractUnit, amount,
        loadedRate, billingCycle, description, stage, currency, startDate, closeDate, priority, userCount,
        autoRenewal, discountType, discountValue, notes, people, companies,
    )()
}

/** A labelled picker field; [open] holds the key of the one picker whose menu is showing. */
@Composable
internal fun choice(
    open: MutableState<String?>,
    key: String,
    label: String,
    value: String?,
    options: List<PickerOption>,
    onPick: (String) -> Unit,
) {
    // Tapping stores this field's key in `open`, and a popup expands only while `open` equals its
    // own key, so opening one menu closes any other.
    RecordSheetField(label) {
        RecordPickerField(onClick = { open.value = key }) { ChoiceOptionLabel(options, value.orEmpty())(this) }
        // The first picked value goes to onPick, and the menu always closes; an empty pick just
        // closes it.
        PopupPicker(
            expanded = open.value == key,
            onDismissRequest = { open.value = null },
            options = options,
            selection = setOfNotNull(value),
            title = label,
            onValueChange = { picked -> picked.firstOrNull()?.let(onPick); open.value = null },
        )
    }
}

/** A field row listing the picked people or companies; tapping it opens their picker. */
@Composable
internal fun PickRow(label: String, empty: String, picks: List<DealPick>, onClick: () -> Unit) {
    RecordSheetField(label) {
        RecordPickerField(onClick = onClick) { with(PickRowContent(picks, empty)) { Content() } }
    }
}

/** Multi-select of people or companies from `/api/records/options`. */
@Composable
private fun DealPickSheet(which: String, picks: MutableState<List<DealPick>>, onDismiss: () -> Unit) {
    // Starts empty and is filled once the options request returns.
    val options = remember { mutableStateOf<List<DealPick>>(emptyList()) }
    LaunchedEffect(which) {
        // A failed request becomes null, which leaves the option list empty instead of throwing.
        val all = runCatching { DealsService.options() }.getOrNull()
        val rows = (if (which == "people") all?.contacts else all?.companies).orEmpty()
        options.value = rows.mapNotNull { r ->
            val id = r.text("id") ?: return@mapNotNull null
            // Rows with no id are skipped; the name falls back to the email and then to "", and
            // the image falls back to logo_url.
            DealPick(id, r.text("name") ?: r.text("email") ?: "", r.text("image_url") ?: r.text("logo_url"), r.text("email"))
        }
    }
    // Merging in the current picks keeps already-picked entries listed even when the loaded
    // options lack them; associateBy keeps the last entry, so the pick's copy wins on duplicate
    // ids.
    val byId = (options.value + picks.value).associateBy { it.id }
    PopupPicker(
        expanded = true,
        onDismissRequest = onDismiss,
        options = byId.values.map { PickerOption(id = it.id, label = it.name, avatarUrl = it.imageUrl, isPerson = which == "people") },
        selection = picks.value.map { it.id }.toSet(),
        multi = true,
        title = if (which == "people") "People" else "Companies",
        onConfirm = { ids -> picks.value = ids.mapNotNull { byId[it] }; onDismiss() },
        onCancel = { onDismiss() },
    )
}

/**
 * Each builder returns a ColumnScope lambda that invokes the lambda its field composable returns.
 */
internal fun NameFieldContent(name: MutableState<String>): @Composable ColumnScope.() -> Unit = { DealFormSheetNameField(name)() }
internal fun AmountFieldContent(oneTime: Boolean, amount: MutableState<String>): @Composable ColumnScope.() -> Unit = { DealFormSheetAmountField(oneTime, amount)() }
internal fun UserCountFieldContent(userCount: MutableState<String>): @Composable ColumnScope.() -> Unit = { UserCountField(userCount)() }
internal fun ContractLengthFieldContent(contractLength: MutableState<String>): @Composable ColumnScope.() -> Unit = { ContractLengthField(contractLength)() }
internal fun DiscountFieldContent(discountType: MutableState<String>, discountValue: MutableState<String>): @Composable ColumnScope.() -> Unit = { DealFormSheetDiscountValueField(discountType, discountValue)() }
internal fun StartDateFieldContent(startDate: MutableState<LocalDate?>): @Composable ColumnScope.() -> Unit = { DealFormSheetStartDatePicker(startDate)() }
internal fun DescriptionFieldContent(description: MutableState<String>): @Composable ColumnScope.() -> Unit = { DealFormSheetDescriptionField(description)() }
internal fun NotesFieldContent(notes: MutableState<String>): @Composable ColumnScope.() -> Unit = { DealFormSheetNotesField(notes)() }

/** A number as typed: whole values without ".0". */
private fun plainNumber(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
