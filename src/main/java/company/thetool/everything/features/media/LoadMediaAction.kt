/*
 * Wraps loadMedia as a suspend lambda that shares the library and failure states, so callers can
 * launch loading without passing arguments.
 */
package company.thetool.everything.features.media

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Loads the media library. */
internal class LoadMediaAction(
    private val library: MutableState<JsonObject?>,
    private val failed: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        loadMedia(library, failed)
    }
}
