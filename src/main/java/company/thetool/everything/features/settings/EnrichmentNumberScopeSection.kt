/*
 * Lays out a full-width padded section. A header explaining which number types are looked up sits
 * above the scope chips, and the chips are placed inside SettingsFlow.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** The number-scope chips, bound to `numberScope`. */
@Composable
internal fun ColumnScope.EnrichmentNumberScopeSection(
    prefs: EnrichmentPrefs,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    settings: MutableState<EnrichmentPrefs?>,
) {
    // A Column stacks the header above the chips with 14dp gaps, and fillMaxWidth stretches the
    // section across the available width.
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        CardHeader(
            title = "Which numbers to find",
            body = "Mobile numbers are best for texting and cold calls. When nobody has a mobile, a " +
                "direct line still reaches the person. Switchboards are never returned.",
        )
        // All four arguments pass through unchanged, so the chips work on the same prefs snapshot,
        // scope and saving/settings states as this section.
        SettingsFlow { EnrichmentNumberScopeChips(prefs, scope, saving, settings) }
    }
}
