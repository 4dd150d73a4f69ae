package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/** The Enrichment tab: whether numbers are looked up on their own, and which numbers to find. */
@Composable
fun EnrichmentSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    val settings = remember { mutableStateOf<EnrichmentPrefs?>(null) }
    val saving = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { settings.value = EnrichmentPrefs.from(SettingsHTTP.tryGet("/api/enrichment/settings") ?: SJ.NULL) }

    val prefs = settings.value
    SettingsPage("Enrichment", anchor) {
        SettingsSection("Phone enrichment", loading = prefs == null) {
            if (prefs != null) {
                SettingsCard { EnrichmentAutoEnrichSection(prefs, scope, saving, settings) }
                SettingsCard { EnrichmentNumberScopeSection(prefs, scope, saving, settings) }
            }
        }
    }
}
