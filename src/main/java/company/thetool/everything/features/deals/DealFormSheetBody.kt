/*
 * Draws the deal form as a series of Compose fields, pickers and toggles. All form values live in
 * MutableState holders passed in by the caller, so this class keeps no state of its own and only
 * reads and writes those holders. Each picker goes through choice with the shared open state and
 * its own string key. The save button launches a SaveDealAction in the supplied coroutine scope,
 * handing it the same holders plus the edited record, pipeline id and callbacks.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.records.RecordPrimaryButton
import company.thetool.everything.features.records.RecordSheetField
import company.thetool.everything.features.records.RecordToggle
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the deal form sheet: the deal fields, pickers, toggles and the save button.
 */
internal class DealFormSheetBody(
    private val editing: DealRecord?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val pipelineId: String,
    private val onSaved: (DealRecord) -> Unit,
    private val onDismiss: () -> Unit,
    private val name: MutableState<String>,
    private val stage: MutableState<String?>,
    private val stages: MutableState<List<DealStage>>,
    private val open: MutableState<String?>,
    private val priority: MutableState<String>,
    private val currency: MutableState<String>,
    private val oneTime: Boolean,
    private val cycleUnit: String,
    private val amount: MutableState<String>,
    private val userCount: MutableState<String>,
    private val billingCycle: MutableState<String>,
    private val contractLength: MutableState<String>,
    private val contractUnit: MutableState<String>,
    private val discountType: MutableState<String>,
    private val discountValue: MutableState<String>,
    private val autoRenewal: MutableState<Boolean>,
    private val startDate: MutableState<LocalDate?>,
    private val closeDate: MutableState<LocalDate?>,
    private val people: MutableState<List<DealPick>>,
    private val picking: MutableState<String?>,
    private val companies: MutableState<List<DealPick>>,
    private val description: MutableState<String>,
    private val notes: MutableState<String>,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val loadedRate: MutableState<String>,
) {
    // Emits the fields in a fixed top-to-bottom order and re-reads every state value on each
    // recomposition, so option lists and labels follow the latest edits.
    @Composable
    operator fun invoke(column: ColumnScope) {
        RecordSheetField("Name", content = NameFieldContent(name))
        // Stage options are rebuilt from stages.value on each pass, with each stage's color turned
        // into a dot via DealColors; picking one writes its value into stage.
        choice(open, "stage", "Stage", stage.value, stages.value.map {
            PickerOption(it.value, it.label, DealColors.dot(it.color))
        }) { stage.value = it }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both boxes use weight 1f, so priority and currency split the row's width evenly.
            Box(Modifier.weight(1f)) {
                choice(
                    open, "priority", "Priority", priority.value,
                    DealFormat.priorityLabels.map { PickerOption(it.first, it.second) },
                ) { priority.value = it }
            }
            Box(Modifier.weight(1f)) {
                // Keep the current value in the list even when it is not one of the
                // supported currencies.
                val cs = if (currency.value in DealFormat.currencies)
                    DealFormat.currencies
                else listOf(currency.value) + DealFormat.currencies
                // Each option is labelled with its code and symbol. For example, a stored code
                // "XYZ" that is not supported is put first in the list, so the current selection
                // still has an option to show.
                choice(
                    open, "currency", "Currency", currency.value,
                    cs.map { PickerOption(it, "$it (${DealFormat.currencySymbol(it)})") },
                ) { currency.value = it }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // With oneTime false and cycleUnit "month", the label reads "Amount / month"; with
            // oneTime true it is just "Amount".
            RecordSheetField(
                if (oneTime) "Amount" else "Amount / $cycleUnit",
                Modifier.weight(1f),
                content = AmountFieldContent(oneTime, amount),
            )
            RecordSheetField(
                "User Count", Modifier.weight(1f), content = UserCountFieldContent(userCount),
            )
        }
        choice(
            open, "billing", "Billing Cycle", billingCycle.value,
            DealFormat.billingLabels.map { PickerOption(it.first, it.second) },
        ) { billingCycle.value = it }
        // Contract length + unit row
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            RecordSheetField(
                "Contract Length", Modifier.width(110.dp),
                content = ContractLengthFieldContent(contractLength),
            )
            Box(Modifier.weight(1f)) {
                // Empty or non-numeric text gives null here, which counts as not singular. So "1"
                // picks the singular label (second element), while "", "abc" or "12" pick the
                // plural (third element).
                val n = contractLength.value.toIntOrNull()
                val singular = n == 1
                choice(
                    open, "unit", "Unit", contractUnit.value,
                    DealFormat.contractUnits.map {
                        PickerOption(
                            it.first,
                            if (singular) it.second else it.third,
                        )
                    },
                ) { contractUnit.value = it }
            }
        }
        choice(
            open, "discount", "Discount Type", discountType.value,
            DealFormat.discountLabels.map { PickerOption(it.first, it.second) },
        ) { discountType.value = it }
        // The value field appears only when the type is not "none". Its label shows "%" for
        // "percent" and the currency code for any other type, e.g. "Discount (USD)". Hiding the
        // field leaves discountValue unchanged.
        if (discountType.value != "none") {
            RecordSheetField(
                if (discountType.value == "percent") "Discount (%)" else "Discount (${currency.value})",
                content = DiscountFieldContent(discountType, discountValue),
            )
        }
        RecordToggle(
            "Auto-renewal",
            autoRenewal.value,
            { autoRenewal.value = it })
        RecordSheetField("Start Date", content = StartDateFieldContent(startDate))
        // Expected close date: a toggle reveals a date picker.
        val hasClose = closeDate.value != null
        RecordToggle("Expected Close Date", hasClose, {
            // Turning the toggle on sets the date to one month from today. Turning it off sets
            // null, which also removes the picker below.
            closeDate.value = if (it) LocalDate.now().plusMonths(1) else null
        })
        // The picker works with date-times, so the date is passed at start of day and toLocalDate
        // drops the time part of the pick.
        closeDate.value?.let { cursor ->
            BrandDatePicker(
                value = cursor.atStartOfDay(),
                onPick = { closeDate.value = it.toLocalDate() },
                title = "Expected Close Date",
                mode = DateParts.Date,
            )
        }
        // Tapping only records which list is being picked in picking ("people" or "companies").
        // This body never reads that state back.
        PickRow(
            "People", "Select people...", people.value
        ) { picking.value = "people" }
        PickRow(
            "Companies", "Select companies...", companies.value
        ) { picking.value = "companies" }
        RecordSheetField("Description", content = DescriptionFieldContent(description))
        RecordSheetField("Notes", content = NotesFieldContent(notes))
        // The error text is drawn only when error holds a message.
        error.value?.let {
            Text(it, style = Type.sans(14.sp, color = Palette.danger))
        }
        // The label shows "Saving..." while saving is true, otherwise "Create" for a new deal
        // (editing null) or "Save" for an existing one. The button is disabled while saving.
        RecordPrimaryButton(
            text = if (saving.value) "Saving..." else if (editing == null) "Create" else "Save",
            enabled = !saving.value,
        ) {
            // The holders themselves are passed, not their current values, so the action reads
            // whatever they contain when it runs. The same saving and error holders drive the
            // label and message above.
            scope.launch(
                block = SaveDealAction(
                    editing, pipelineId, onSaved, onDismiss, name, error, saving,
                    contractLength, contractUnit, amount, loadedRate, billingCycle,
                    description, stage, currency, startDate, closeDate, priority,
                    userCount, autoRenewal, discountType, discountValue, notes,
                    people, companies,
                )
            )
        }
    }
}
