/*
 * Models one serialized agent run event and gives null-safe reads into its untyped JSON payload.
 */
package company.thetool.everything.features.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only run_id is required when decoding; the other fields fall back to their defaults, so a
 * missing payload becomes JsonNull. For run "r1" with seq 3, key is "r1:3". blocks returns an
 * empty list and text returns null whenever any step of their JSON path has another shape, such as
 * a numeric text.
 */
@Serializable
data class AgentRunEvent(
    @SerialName("run_id") val runId: String,
    @SerialName("chat_id") val chatId: String? = null,
    val seq: Int = 0,
    val type: String = "",
    val payload: JsonElement = JsonNull,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /** Key made of run_id + seq. */
    val key: String get() = "$runId:$seq"

    /** `payload.message.content` blocks, or empty when absent. */
    val blocks: List<JsonElement>
        get() = (payload as? JsonObject)?.get("message")?.let { it as? JsonObject }
            ?.get("content")?.let { it as? JsonArray } ?: emptyList()

    /** `payload.text` when it is a string. */
    val text: String?
        get() = ((payload as? JsonObject)?.get("text") as? JsonPrimitive)?.takeIf { it.isString }?.content
}
