/*
 * Renders the support settings section: one editable row per category, an add control, and a
 * picker for the default category of new tickets. All three parts read the same shared categories
 * state, so an added, changed or removed category shows up in the rows and the picker on the next
 * recomposition. Row edits and removals launch coroutines on the supplied scope, passing the
 * category's id and the shared list to patchCategory or deleteCategory. The adding flag decides
 * whether the add input or the add button is shown, and it is also handed to addCategory. The
 * picker's choice is sent through patch with the settings state.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.support.SupportColors
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SupportSettingsSectionContent(
    private val categories: MutableState<List<SJ>>,
    private val scope: CoroutineScope,
    private val adding: MutableState<Boolean>,
    private val s: SJ,
    private val settings: MutableState<SJ?>
) {

    /**
     * As an invoke operator, an instance of the class can be called like a composable function.
     * Because it reads categories.value and adding.value, it recomposes whenever either state
     * changes.
     */
    @Composable
    operator fun invoke(sectionScope: ColumnScope) {
        SettingsBlock(8.dp) {
            categories.value.forEach { c ->
                val id = c["id"].str
                // Keyed on the id, so a row's typed text and its save on leaving stay with its category.
                key(id) {
                    SupportCategoryRow(
                        category = c,
                        onChange = { updates ->
                            scope.launch {
                                // The id was taken from this iteration's category, so the launched
                                // patch targets that row's category even if the list changes
                                // before the coroutine runs.
                                patchCategory(id, updates, categories)
                            }
                        },
                        onRemove = {
                            scope.launch {
                                deleteCategory(id, categories)
                            }
                        }
                    )
                }
            }

            Box(
                modifier = Modifier.padding(top = 4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Cancelling only clears the flag, which brings back the add button. Anything
                // typed into the add row is not saved.
                if (adding.value) {
                    SupportCallsAddRow(
                        placeholder = "Category name",
                        numberPlaceholder = "SLA hrs",
                        onAdd = { name, sla ->
                            addCategory(name, sla, categories, adding)
                        },
                        onCancel = {
                            adding.value = false
                        }
                    )
                } else {
                    SupportCallsOutlineButton(
                        title = "Add category",
                        icon = Icon.plus,
                        action = {
                            adding.value = true
                        }
                    )
                }
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(top = 10.dp)
            ) {
                SupportCallsLabel(text = "Default category for new tickets")
                // The options are built again from the current categories on each recomposition,
                // and each category's color string is mapped through SupportColors.dot.
                val list = categories.value.map { c ->
                    PickerOption(
                        id = c["id"].str,
                        name = c["name"].str,
                        color = SupportColors.dot(c["color"].str)
                    )
                }
                // The chosen id is sent as a map with a single entry, so this patch only touches
                // default_category_id.
                SettingsSelect(
                    options = list,
                    selection = s["default_category_id"].text ?: "",
                    label = "None",
                    placeholder = "category"
                ) { id ->
                    patch(scope, settings, mapOf("default_category_id" to id))
                }
            }
        }
    }
}
