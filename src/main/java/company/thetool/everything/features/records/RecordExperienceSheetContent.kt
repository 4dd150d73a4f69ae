/*
 * Lays out the add and edit form for a work-experience record using state holders owned by the
 * caller, so every edit writes straight back into that state. Start and end dates are optional
 * toggles that reveal a date picker, and the end date is offered only while the role is not marked
 * current. The primary button checks that a title and a company name are present, then launches
 * the save in the caller's coroutine scope and hands it the same state holders.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.Toasts

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.RecordExperienceSheetContent(
    existing: JsonObject?,
    scope: CoroutineScope,
    contactId: String,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    title: MutableState<String>,
    companyName: MutableState<String>,
    companyId: MutableState<String?>,
    picking: MutableState<Boolean>,
    location: MutableState<String>,
    current: MutableState<Boolean>,
    start: MutableState<LocalDate?>,
    end: MutableState<LocalDate?>,
    description: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    RecordSheetField("Title") {
        titleField(title)
    }
    RecordSheetField("Company") {
        companyField(companyName, companyId, picking)
    }
    RecordSheetField("Location") {
        locationField(location)
    }
    // Turning this on hides the end-date toggle and picker below but leaves the end state
    // unchanged, and the save still receives it.
    RecordToggle("Currently working here", isCurrent(current), onToggle = { checked -> setCurrent(current, checked) })
    // Checking the toggle seeds the date with today so the picker shows at once, and unchecking
    // sets null, which removes the picker on the next composition.
    RecordToggle("Start date", startDate(start) != null, onToggle = { checked -> setStartDate(start, if (checked) LocalDate.now() else null) })
    // The picker works with date-times: the date goes in at midnight and only the date part of the
    // chosen value is kept, so the time of day is always dropped.
    startDate(start)?.let { date ->
        BrandDatePicker(
            date.atStartOfDay(),
            { value -> setStartDate(start, value.toLocalDate()) },
            "Start",
            DateParts.Date,
        )
    }
    if (!isCurrent(current)) {
        RecordToggle("End date", endDate(end) != null, onToggle = { checked -> setEndDate(end, if (checked) LocalDate.now() else null) })
        endDate(end)?.let { date ->
            BrandDatePicker(
                date.atStartOfDay(),
                { value -> setEndDate(end, value.toLocalDate()) },
                "End",
                DateParts.Date,
            )
        }
    }
    RecordSheetField("Description") {
        descriptionField(description)
    }
    RecordPrimaryButton(
        text = when {
            // Saving is checked first, so an edit shows "Saving..." rather than "Update" while a
            // save is running, and a null existing record picks "Add".
            isSaving(saving) -> "Saving..."
            existing == null -> "Add"
            else -> "Update"
        },
        enabled = !isSaving(saving),
        onClick = {
            val cleanTitle = titleValue(title).nilIfBlank()
            val cleanCompany = companyNameValue(companyName).nilIfBlank()
            if (cleanTitle == null || cleanCompany == null) {
                // A null from either cleaned value stops here with a toast, and no save is
                // launched.
                Toasts.error("Title and company name are required")
                return@RecordPrimaryButton
            }
            scope.launch {
                // The save runs in the caller's scope, outside composition, and the remaining
                // fields are passed as state holders, so their values are not captured at click
                // time.
                saveRecordExperience(
                    contactId = contactId,
                    title = cleanTitle,
                    companyName = cleanCompany,
                    existing = existing,
                    onSaved = onSaved,
                    onDismiss = onDismiss,
                    saving = saving,
                    companyId = companyId,
                    description = description,
                    location = location,
                    start = start,
                    current = current,
                    end = end,
                )
            }
        },
    )
}

// State accessors and field pieces the sheet body reads through.
@Composable private fun titleField(title: MutableState<String>) = RecordExperienceTitleContent(title)()
@Composable private fun companyField(name: MutableState<String>, id: MutableState<String?>, picking: MutableState<Boolean>) = RecordExperienceSheetCompanyRow(name, id, picking)
@Composable private fun locationField(location: MutableState<String>) = RecordExperienceSheetLocationField(location)
@Composable private fun descriptionField(description: MutableState<String>) = RecordExperienceSheetDescriptionField(description)
/**
 * Reading .value during composition lets Compose recompose this sheet whenever the state changes.
 */
private fun isCurrent(state: MutableState<Boolean>): Boolean = state.value
private fun setCurrent(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun startDate(state: MutableState<LocalDate?>): LocalDate? = state.value
private fun setStartDate(state: MutableState<LocalDate?>, value: LocalDate?) { state.value = value }
private fun endDate(state: MutableState<LocalDate?>): LocalDate? = state.value
private fun setEndDate(state: MutableState<LocalDate?>, value: LocalDate?) { state.value = value }
private fun isSaving(state: MutableState<Boolean>): Boolean = state.value
private fun titleValue(state: MutableState<String>): String = state.value
private fun companyNameValue(state: MutableState<String>): String = state.value
