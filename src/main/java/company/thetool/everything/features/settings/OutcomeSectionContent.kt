/*
 * Lays out one row per call outcome, pairing the outcome's label with a searchable picker of
 * dispositions. Each picker shows the outcome's entry in outcomeMap, or "none" when it has no
 * mapping. A pick is saved with a PUT inside a coroutine on the given scope. onMap gets the
 * updated map only after that request returns without throwing. A failed request shows an error
 * toast and leaves the map as it was.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Settings block content of [OutcomeSection]: one disposition picker per call outcome. */
class OutcomeSectionContent(
    private val options: List<PickerOption>,
    private val outcomeMap: Map<String, String>,
    private val scope: CoroutineScope,
    private val onMap: (Map<String, String>) -> Unit,
) {

    @Composable
    operator fun invoke(settingsBlock: ColumnScope) {
        // Each entry of outcomes gives the key sent to the server and the label shown in the row.
        for ((value, label) in outcomes) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the label take whatever width is left beside the picker, which is
                // fixed at 210dp.
                Text(label, modifier = Modifier.weight(1f), style = Type.sans(14.sp, color = Palette.ink))
                SettingsSelect(
                    options = options, selection = outcomeMap[value] ?: "none",
                    label = "No auto-select", placeholder = "disposition", searchable = true,
                    modifier = Modifier.width(210.dp),
                    onSelect = { picked ->
                        // "none" removes the mapping for this outcome.
                        val dispositionId = if (picked == "none") null else picked
                        scope.launch {
                            try {
                                SettingsHTTP.put("/api/calling/outcome-map", mapOf("outcome" to value, "disposition_id" to dispositionId))
                                // Builds a new map instead of changing the old one. With {X→d1},
                                // picking d2 for X gives {X→d2}, and picking none gives {}.
                                onMap(if (dispositionId != null) outcomeMap + (value to dispositionId) else outcomeMap - value)
                                Haptic.success()
                            } catch (_: Exception) {
                                // The exception is dropped, so the user sees only this generic
                                // message and the picker keeps showing the old mapping.
                                SettingsToaster.error("Failed to save mapping")
                            }
                        }
                    },
                )
            }
        }
    }
}
