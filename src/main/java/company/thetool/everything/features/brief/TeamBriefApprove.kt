/*
 * Forwards every argument unchanged to teamBriefDecide, adding the action string "approve", and
 * returns that call's result.
 */
package company.thetool.everything.features.brief

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

/**
 * Takes item first, but passes it to teamBriefDecide after error.
 */
internal suspend fun teamBriefApprove(
    item: JsonElement,
    brief: JsonElement,
    query: String,
    data: MutableState<JsonElement?>,
    refs: MutableState<BriefRefIndex?>,
    error: MutableState<String?>,
) = teamBriefDecide(brief, query, data, refs, error, item, "approve")
