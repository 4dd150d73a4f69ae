/*
 * Wraps the numbers reload as a suspend function value that takes a scope.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class LoadNumbersCoroutine(
    private val scope: CoroutineScope,
    private val numbers: MutableState<List<JsonObject>>,
    private val smsDefault: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Ignores callerScope; loadNumbers gets the scope given at construction.
     */
    override suspend fun invoke(callerScope: CoroutineScope) {
        loadNumbers(scope, numbers, smsDefault)
    }
}
