/*
 * Wraps a load call over two shared Compose states as a suspend function of a CoroutineScope.
 */
package company.thetool.everything.features.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class MediaScreenLoadCoroutine(
    private val library: MutableState<JsonObject?>,
    private val failed: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        load(library, failed)
    }
}
