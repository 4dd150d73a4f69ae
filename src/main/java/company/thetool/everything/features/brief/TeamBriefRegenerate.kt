/*
 * Sets regenerating to true, calls teamBriefPost with an extra force=true entry, then sets
 * regenerating back to false.
 */
package company.thetool.everything.features.brief

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal suspend fun teamBriefRegenerate(
    regenerating: MutableState<Boolean>,
    kind: String,
    scopeKey: String,
    tz: String,
    data: MutableState<JsonElement?>,
    refs: MutableState<BriefRefIndex?>,
    error: MutableState<String?>,
) {
    regenerating.value = true
    // Suspends until teamBriefPost returns, so the flag stays true for the whole request.
    teamBriefPost(kind, scopeKey, tz, data, refs, error, mapOf("force" to true))
    regenerating.value = false
}
