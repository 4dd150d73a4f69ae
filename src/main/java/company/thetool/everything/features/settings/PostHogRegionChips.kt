/*
 * Draws one choice chip for each PostHog location. Tapping a chip writes its key into region,
 * which connectPostHog reads; "self_hosted" makes it send the custom host.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PostHogRegionChips(region: MutableState<String>) {
    val options = listOf("us" to "US cloud", "eu" to "EU cloud", "self_hosted" to "Self-hosted")
    options.forEach { (value, label) ->
        val selected = region.value == value
        ChoiceChip(label, selected = selected) { region.value = value }
    }
}
