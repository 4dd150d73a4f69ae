/*
 * Bundles one message with its coroutine scope and the shared message list into a no-argument
 * function value that hands them to delete when called.
 */
package company.thetool.everything.features.messaging

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Action that deletes the given message. */
internal class DeleteMessageAction(
    private val m: JsonObject,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<JsonObject>>,
) : () -> Unit {
    /**
     * Each call passes the captured scope, list state and message to delete.
     */
    override fun invoke() = delete(scope, messages, m)
}
