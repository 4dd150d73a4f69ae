/*
 * Draws the kind pill and the record field side by side, driving four pieces of state shared with
 * the sheet. Tapping the pill opens a picker of three kinds. Choosing one sets the kind and clears
 * the chosen record. Tapping the record field only raises `recordOpen`, so whoever owns that state
 * must show the record chooser.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.records.RecordPickerField
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** Kind picker + record picker row. */
@Suppress("FunctionNaming")
internal class TaskCreateSheetKindContent(
    private val kindOpen: MutableState<Boolean>,
    private val kind: MutableState<TasksService.RecordOption.Kind>,
    private val entity: MutableState<TasksService.RecordOption?>,
    private val recordOpen: MutableState<Boolean>,
) {
    @Composable operator fun invoke() {
        // Both children are top-aligned.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box {
                // `clip` comes before `background` so the fill takes the rounded shape. `tap`
                // comes before `padding`, so the whole 46dp pill is tappable, padding included.
                Row(
                    Modifier.height(46.dp).clip(ContinuousShape(14.dp)).background(Palette.field)
                        .border(
                            1.dp,
                            Palette.ink.copy(alpha = 0.14f),
                            ContinuousShape(14.dp),
                        ).tap { kindOpen.value = true }.padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows the current kind's label, so it updates as soon as `kind` is changed
                    // by the picker below.
                    Text(text = kind.value.label, style = Type.sans(16.sp, color = Palette.ink))
                    IconView(
                        icon = Icon.chevronDown,
                        size = 11.dp,
                        tint = Palette.secondary,
                    )
                }
                // The picker's visibility follows `kindOpen`, and dismissing it resets that flag
                // to false.
                GlassPicker(
                    open = kindOpen.value,
                    onDismiss = { kindOpen.value = false },
                    options =
                        listOf(
                            PickerOption(
                                id = "contact",
                                title = "Person",
                                leadingIcon = Icon.navPeople,
                            ),
                            PickerOption(
                                id = "company",
                                title = "Company",
                                leadingIcon = Icon.navCompanies,
                            ),
                            PickerOption(
                                id = "deal",
                                title = "Deal",
                                leadingIcon = Icon.navDeals,
                            ),
                        ),
                    selectedIds = setOf(kind.value.raw),
                    title = "record",
                    searchable = false,
                    onSelect = { option ->
                        kind.value = TasksService.RecordOption.Kind.entries.first { it.raw == option.id }
                        entity.value = null
                    },
                )
            }
            // `weight(1f)` gives the field all the row width the kind pill doesn't use.
            RecordPickerField(
                onClick = { recordOpen.value = true },
                modifier = Modifier.weight(1f),
            ) {
                Unit
            }
        }
    }
}
