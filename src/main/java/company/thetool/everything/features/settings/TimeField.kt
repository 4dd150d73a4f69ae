/*
 * Provides settings form pieces: a helper that saves the working-hours list, a time picker field
 * that works on "HH:mm" strings, and the brand fields for name and accent colors. TimeField turns
 * its string into a picker value and reports only changed, zero-padded times. BrandFields reads
 * the current settings once and starts each save in a coroutine from the composition's scope.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.semanticsLabel
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Replaces the slot of the given day (or drops it when slot is null), keeps the
// list ordered by day and saves it as the working hours.
private fun setSlot(slots: List<Slot>, scope: CoroutineScope, model: WCModel, day: Int, slot: Slot?) {
    // Example: slots for days [3, 1] with a new slot for day 3 gives [1, 3(new)], and a null slot
    // for day 3 gives [1].
    val all = (slots.filter { it.day != day } + listOfNotNull(slot)).sortedBy { it.day }
    // The save runs in a coroutine, so this helper returns before the patch ends.
    scope.launch {
        model.patch(mapOf("working_hours" to all.map { it.json }))
    }
}

@Composable
internal fun TimeField(
    value: String,
    description: String,
    onSelected: (String) -> Unit,
) {
    // Non-numeric parts are dropped, so "x:30" becomes [30] and reads as hour 30, which is coerced
    // to 23 with minute 0, while "" falls back to 09:00.
    val parts = value.split(":").mapNotNull { it.toIntOrNull() }
    val hour = (parts.getOrNull(0) ?: 9).coerceIn(0, 23)
    val minute = (parts.getOrNull(1) ?: 0).coerceIn(0, 59)
    // Today's date is attached only because the picker takes a LocalDateTime, and only hour and
    // minute are read back.
    val pickerValue = LocalDateTime.of(LocalDate.now(), LocalTime.of(hour, minute))
    Box(
        modifier = Modifier.semanticsLabel(description),
    ) {
        BrandDatePicker(
            pickerValue,
            { selected ->
                val formatted = "%02d:%02d".format(selected.hour, selected.minute)
                // The formatted text is compared as a string, so a stored "9:5" still reports
                // "09:05" when that same time is picked.
                if (formatted != value) {
                    onSelected(
                        formatted,
                    )
                }
            },
            description,
            DateParts.Time,
        )
    }
}

@Composable
internal fun BrandFields(model: WCModel) {
    val scope = rememberCoroutineScope()
    val s = model.settings ?: SJ.NULL
    // Since remember has no key, the field keeps its first value even if model.settings changes
    // later.
    val brand = remember { mutableStateOf(s["brand_name"].string ?: "") }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        SettingsField(
            description = "Brand name",
            value = brand.value,
            onValueChange = { brand.value = it },
            placeholder = "Acme Inc.",
            onSubmit = {
                // Only save when the name differs from the stored one.
                if (brand.value != model.settings?.get("brand_name")?.string ?: "") {
                    scope.launch { BrandNameUpdate(model, brand)() }
                }
            },
        )
        AccentField(
            title = "Light mode accent",
            note = "Bubble and primary buttons when the visitor's page is in light mode.",
            initial = s["brand_color"].str,
            colorHex = s["brand_color"].str,
            placeholder = "",
            onUseLightColor = null,
            onValueChange = { hex -> launchBrandColor(scope, model, hex) },
        )
        // An unset dark accent leaves the input empty but shows the light color as the swatch and
        // placeholder.
        AccentField(
            title = "Dark mode accent",
            note = "When the visitor's site is dark (or their system prefers dark), the widget uses this color for the bubble and CTAs. Leave unset to reuse the light accent.",
            initial = s["brand_color_dark"].string ?: "",
            colorHex = s["brand_color_dark"].string ?: s["brand_color"].str,
            placeholder = s["brand_color"].str,
            // Clearing is offered only while a dark accent is set.
            onUseLightColor = if (s["brand_color_dark"].exists && !s["brand_color_dark"].isNull) {
                { launchBrandSync(scope, model) }
            } else null,
            onValueChange = { hex -> scope.launch { BrandColorDarkUpdate(model, hex)() } },
        )
    }
}
