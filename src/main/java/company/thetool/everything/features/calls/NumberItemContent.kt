/*
 * Renders one phone-number row of a lazy list and wires three callbacks. Setting the default plays
 * haptic feedback, then, in a coroutine, PATCHes isDefault for the row's id and calls loadNumbers,
 * in that order. Forwarding and releasing only put the row's number into shared state.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class NumberItemContent(
    private val items: List<JsonObject>,
    private val scope: CoroutineScope,
    private val numbers: MutableState<List<JsonObject>>,
    private val smsDefault: MutableState<String?>,
    private val forwarding: MutableState<JsonObject?>,
    private val releasing: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // Reads by index from the list given at construction, not from numbers.
        val n = items[index]
        NumberRow(
            n,
            // A failed update is ignored; the numbers are reloaded either way.
            { Haptic.success(); scope.launch { runCatching { Api.patchJson("/api/twilio/numbers/" + str(n, "id"), mapOf("isDefault" to true)) }; loadNumbers(scope, numbers, smsDefault) } },
            { forwarding.value = n },
            { releasing.value = n },
        )
    }
}
