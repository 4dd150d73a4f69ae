/*
 * Offers builderTimezones as a single-select list labelled through tzLabel. It reads the current
 * zone from the timezone setting and stores the chosen ID as a string.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import company.thetool.everything.features.automation.J
import company.thetool.everything.features.automation.js
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption

/** Timezone picker. */
@Composable
internal fun SeqBuilderTimezonePicker(
    settings: J,
    store: SeqBuilderStore,
) {
    // An unset timezone shows as America/New_York but is stored only once the user picks one.
    val currentTz = settings.get("timezone").text ?: "America/New_York"
    SeqPickerField(
        label = tzLabel(currentTz),
        options = builderTimezones.map { PickerOption(id = it, label = tzLabel(it)) },
        selected = setOf(currentTz),
        searchHint = "timezone",
        field = Palette.field,
        onSelect = { store.setSetting("timezone", js(it.id)) },
    )
}
