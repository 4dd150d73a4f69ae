/*
 * Forwards every argument unchanged to teamBriefDecide, adding the action string "dismiss", and
 * returns that call's result.
 */
package company.thetool.everything.features.brief

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

/**
 * Mirrors teamBriefApprove; only the action string passed to teamBriefDecide differs.
 */
internal suspend fun teamBriefDismiss(
    item: JsonElement,
    brief: JsonElement,
    query: String,
    data: MutableState<JsonElement?>,
    refs: MutableState<BriefRefIndex?>,
    error: MutableState<String?>,
) = teamBriefDecide(brief, query, data, refs, error, item, "dismiss")
