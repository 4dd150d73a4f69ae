/*
 * Draws one chip per number-scope option and marks as selected the chip whose stored value equals
 * prefs.numberScope.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The number-scope chips. Picking one saves it right away through `patch`,
 * like the auto-enrich switch.
 */
@Composable
internal fun EnrichmentNumberScopeChips(
    prefs: EnrichmentPrefs,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    settings: MutableState<EnrichmentPrefs?>,
) {
    // Each pair holds the stored value first and the label second. If prefs.numberScope matches
    // neither value, no chip is selected.
    val options = listOf(
        "mobile" to "Mobile only",
        "mobile_or_direct" to "Mobile, then direct line",
    )
    // saving.value is passed positionally as Chip's third argument, and each chip's click patches
    // only its own value.
    options.forEach { (value, label) ->
        Chip(
            label = label,
            selected = prefs.numberScope == value,
            saving.value,
            onClick = {
                patch(scope, settings, saving, mapOf("numberScope" to value)) { p ->
                    p.copy(numberScope = value)
                }
            },
        )
    }
}
