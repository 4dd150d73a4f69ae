/*
 * Suspends while passing the scope and both states, unchanged, to load, and adds nothing of its
 * own.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

suspend fun refreshNumbers(
    scope: CoroutineScope,
    numbers: MutableState<List<JsonObject>>,
    smsDefault: MutableState<String?>,
) {
    load(scope, numbers, smsDefault)
}
