package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A suggested action attached to a brief. `kind` names what the action does and `args`
 * holds its string parameters. `state` defaults to "pending"; the action counts as
 * settled once it has left that state.
 */
public data class BriefAction(
    val id: String,
    val kind: String,
    val label: String,
    val reason: String,
    val args: Map<String, String>,
    val targetLabel: String?,
    val state: String,
    val appliedAt: String?,
    val error: String?,
) {
    /**
     * Any state other than exactly "pending", including unknown or differently cased values,
     * counts as settled.
     */
    public val settled: Boolean get() = state != "pending"

    public companion object {
        public fun parse(j: JsonElement): BriefAction {
            val argsEl = o(j, "args")
            // Only primitive argument values are kept, as their string content.
            val args = (argsEl as? JsonObject)?.entries?.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.content?.let { k to it }
            }?.toMap().orEmpty()
            // If the lookup for "id" or "label" yields null, the !! throws a NullPointerException
            // and parsing fails. Every other field falls back to an empty string, "pending" or
            // null.
            return BriefAction(
                id = s(j, "id")!!,
                kind = s(j, "kind").orEmpty(),
                label = s(j, "label")!!,
                reason = s(j, "reason").orEmpty(),
                args = args,
                targetLabel = s(j, "targetLabel"),
                state = s(j, "state") ?: "pending",
                appliedAt = s(j, "appliedAt"),
                error = s(j, "error"),
            )
        }
    }
}
