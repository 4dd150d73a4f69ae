/*
 * Renders one settings row with explanatory text on the left and a switch on the right. Flipping
 * the switch calls patch with two things: a one-key map that names the field, and a copy function
 * that sets the same field on the prefs.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** The "Enrich numbers automatically" toggle, bound to `autoEnrichPhone`. */
@Composable
internal fun ColumnScope.EnrichmentAutoEnrichSection(
    prefs: EnrichmentPrefs,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    settings: MutableState<EnrichmentPrefs?>,
) {
    // Top alignment keeps the switch level with the title when the body text wraps onto several
    // lines.
    Row(
        modifier = Modifier.padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f gives the header all the width the switch leaves, so the long body text wraps
        // instead of pushing the switch out of the row.
        CardHeader(
            title = "Enrich numbers automatically",
            body = "Any contact created with a LinkedIn profile gets a number looked up, however it " +
                "arrived: an import, a CSV, by hand, or the extension. When off, numbers are only " +
                "found when you click Find number on a contact.",
            modifier = Modifier.weight(1f),
        )
        // The map key string and the copy lambda must name the same field, or the two updates
        // handed to patch will disagree.
        SettingsSwitch(
            value = prefs.autoEnrichPhone,
            saving = saving.value,
            label = "Enrich numbers automatically",
            onToggle = { patch(scope, settings, saving, mapOf("autoEnrichPhone" to it)) { p -> p.copy(autoEnrichPhone = it) } },
        )
    }
}
