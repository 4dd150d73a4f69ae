/*
 * Renders the fallback caller-ID choice as a pill by resolving the id held in the shared fallback
 * state against the voice entries.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.data.str

import kotlinx.serialization.json.JsonObject

/** Fallback caller-ID picker — shows the currently-selected option name (default: "Auto (first available)"). */
internal class CallerIdFallbackContent(
    private val voice: List<JsonObject>,
    private val fallback: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An id that matches no entry shows the automatic label; if ids repeat, the first matching
        // entry wins.
        val fallbackAsCallerId = voice.firstOrNull { it.str("id") == fallback.value }
        SelectPill(fallbackAsCallerId?.let { voiceLabel(it) } ?: "Auto (first available)")
    }
}
