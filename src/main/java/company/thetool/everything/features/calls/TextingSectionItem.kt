/*
 * Renders the Texting section card, where the user picks the number that outbound texts come from;
 * each pick is stored locally and then saved to the profile.
 */
package company.thetool.everything.features.calls

import company.thetool.everything.api.Api
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class TextingSectionItem(
    private val list: List<JsonObject>,
    private val scope: CoroutineScope,
    private val smsDefault: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionCard("Texting", "Which number your outbound texts are sent from.") {
            val s = smsDefault.value
            // smsDefault changes before the save starts, so the choice shows at once.
            Texting(list, s) { value -> smsDefault.value = value; scope.launch { saveSmsDefault(value) } }
        }
    }
}

/** Saves the number outbound texts are sent from; null picks the first that can text. */
private suspend fun saveSmsDefault(id: String?) {
    // Failures are swallowed, and smsDefault is not reverted.
    runCatching { Api.patchJson("/api/profile/phone-settings", mapOf("defaultSmsNumberId" to id)) }
}
