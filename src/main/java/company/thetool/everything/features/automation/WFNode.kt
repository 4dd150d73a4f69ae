/*
 * Represents one workflow node and converts it to and from snake_case data. of() reads a row
 * through J and fills missing fields with defaults, new() builds a fresh node, and getPayload()
 * writes the same keys that of() reads. withConfig() returns a modified copy rather than changing
 * the node.
 */
package company.thetool.everything.features.automation

import java.util.UUID

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class WFNode(
    val id: String,
    val nodeType: String,
    val actionType: String?,
    val position: Int,
    val config: JsonObject,
    val parentId: String?,
    val branchKey: String?,
    val x: Double,
    val y: Double,
) {

    val label: String
        get() {
            // A label stored in config takes precedence; without one, the WFLabels default for the
            // node and action types is shown.
            val label = J(config)["label"].text
            return label ?: WFLabels.defaultLabel(nodeType, actionType)
        }

    fun cfg(key: String): J = J(config)[key]

    fun withConfig(key: String, value: JsonElement?): WFNode = copy(config = config.with(key, value))

    fun getPayload(): Map<String, Any?> = mapOf(
        "id" to id,
        "node_type" to nodeType,
        "action_type" to actionType,
        "position" to position,
        "config" to config.plain(),
        "parent_node_id" to parentId,
        "branch_key" to branchKey,
        "node_x" to x,
        "node_y" to y,
    )

    companion object {
        // A missing id gets a random lowercase UUID, a missing node_type becomes "action", and
        // missing coordinates become 0.0.
        fun of(r: J): WFNode = WFNode(
            id = r["id"].text ?: UUID.randomUUID().toString().lowercase(),
            nodeType = r["node_type"].text ?: "action",
            actionType = r["action_type"].text,
            position = r["position"].int,
            config = r["config"].jsonObject,
            parentId = r["parent_node_id"].text,
            branchKey = r["branch_key"].text,
            x = r["node_x"].double ?: 0.0,
            y = r["node_y"].double ?: 0.0,
        )

        /** Builds a new node with a generated id and a default label. */
        fun new(nodeType: String, actionType: String?, parent: String?, key: String?): WFNode {
            // Delay nodes start with delay_minutes set to 1440; every other type starts with an
            // empty config.
            val cfgBase = when (nodeType) {
                "delay" -> jobj("delay_minutes" to jn(1440))
                else -> jobj()
            }
            val cfg = cfgBase.with("label", js(WFLabels.defaultLabel(nodeType, actionType)))
            // The id is "node_" plus the first 12 characters of a dashless UUID, and actionType is
            // kept only for action nodes.
            return WFNode(
                id = "node_${UUID.randomUUID().toString().replace("-", "").take(12).lowercase()}",
                nodeType = nodeType,
                actionType = if (nodeType == "action") actionType else null,
                position = 0,
                config = cfg,
                parentId = parent,
                branchKey = key,
                x = 0.0, y = 0.0,
            )
        }
    }
}
