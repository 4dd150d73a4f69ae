/*
 * Lets a state holding sequence rows fill itself by passing itself to loadSequences.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

suspend fun MutableState<List<JsonObject>>.loadSocialSequences(): Unit {
    loadSequences(rows = this)
}
