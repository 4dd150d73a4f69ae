/*
 * Shows the current repeat rule in a tappable field that opens a single-select picker of every
 * TaskRepeats.all entry. Opening and closing go through onRepeatOpen and a choice goes through
 * onRepeatRule, while the caller holds both repeatOpen and repeatRule.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import company.thetool.everything.features.records.RecordPickerField
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption

import kotlin.collections.setOf

@Composable
internal fun RepeatSectionContent(
    repeatOpen: Boolean,
    repeatRule: String?,
    onRepeatOpen: (Boolean) -> Unit,
    onRepeatRule: (String?) -> Unit,
) = Box(
  contentAlignment = Alignment.TopStart
) {

    // Tapping the field only asks for the picker to open, and it shows once the caller passes
    // repeatOpen as true.
    RecordPickerField(
        onClick = { onRepeatOpen(true) },
        label = {
            RepeatRuleLabel(
                repeatRule = repeatRule,
            )
        },
    )

    // "none" is the picker id for the no-repeat option.
    GlassPicker(
        open = repeatOpen,
        onClose = { onRepeatOpen(false) },
        options = TaskRepeats.all.map {
            // These ids match selected below: a null rule becomes "none" here, and onSelect turns
            // "none" back into null.
            PickerOption(
                id = it.second ?: "none",
                label = it.first,
                icon = if (it.second == null) Icon.x else Icon.refresh,
            )
        },
        selected = setOf(repeatRule ?: "none"),
        title = "repeat",
        multiSelect = false,
        onSelect = { onRepeatRule(if (it.id == "none") null else it.id) },
    )

}
