/*
 * Renders an education record form inside a sheet column and hands the entered values to
 * saveEducation on a coroutine. Every input is backed by a MutableState the caller passes in, so
 * the caller owns the form state and this class only reads and writes through it. The primary
 * button reads saving and existing to pick its label, and it is disabled while saving is true. A
 * blank school name stops the save with an error toast before any coroutine starts.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Toasts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * existing is null for a new record, which makes the button say Add; otherwise it says Update.
 * nextSortOrder is passed through to saveEducation unchanged.
 */
internal class RecordEducationSheetBody(
    private val existing: JsonObject?,
    private val scope: CoroutineScope,
    private val contactId: String,
    private val nextSortOrder: Int,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
    private val school: MutableState<String>,
    private val degree: MutableState<String>,
    private val field: MutableState<String>,
    private val startYear: MutableState<String>,
    private val endYear: MutableState<String>,
    private val description: MutableState<String>,
    private val saving: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension operator, so it is invoked from inside a Column and its
     * fields stack vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        RecordSheetField(label = "School") {
            EducationSchoolField(school)()
        }
        RecordSheetField(label = "Degree") {
            EducationDegreeField(degree)()
        }
        RecordSheetField(label = "Field of study") {
            EducationFieldOfStudyField(field)()
        }
        // Start and end year share one row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The years stay raw strings (EducationStartYearField, EducationEndYearField).
            RecordSheetField(label = "Start year", modifier = Modifier.weight(1f)) {
                EducationStartYearField(startYear)()
            }
            // Both year fields carry weight 1f, so they split the width left after the 10 dp gap
            // evenly.
            RecordSheetField(label = "End year", modifier = Modifier.weight(1f)) {
                EducationEndYearField(endYear)()
            }
        }
        RecordSheetField(label = "Description") {
            EducationDescriptionField(description)()
        }

        RecordPrimaryButton(
            label = if (saving.value) {
                "Saving..."
            } else if (existing == null) {
                "Add"
            } else {
                "Update"
            },
            enabled = !saving.value,
            onClick = {
                val name = school.value.nilIfBlank()
                if (name == null) {
                    // A null from nilIfBlank ends the click here, so no coroutine starts and
                    // saving is left as it is.
                    Toasts.error("School name is required")
                } else {
                    // The other fields go in as state holders and are read only when the save
                    // runs. saveEducation also gets saving and both callbacks.
                    scope.launch {
                        // The button's label and enabled flag are read from saving during
                        // composition, so whatever saveEducation writes to it redraws the button.
                        saveEducation(
                            contactId = contactId,
                            name = name,
                            existing = existing,
                            nextSortOrder = nextSortOrder,
                            onSaved = onSaved,
                            onDismiss = onDismiss,
                            saving = saving,
                            degree = degree,
                            fieldOfStudy = field,
                            startYear = startYear,
                            endYear = endYear,
                            description = description,
                        )
                    }
                }
            },
        )
    }
}
