/*
 * Builds a SeqEnrollment row from a parsed JSON node and fills in defaults where fields are
 * absent. The companion's of reads each snake_case key and normalises current_step before reading
 * from it. It passes the contact sub-object on to SeqContactRef.of.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** An enrollment row. */
data class SeqEnrollment(
    val id: String,
    val contactId: String?,
    val status: String,
    val currentStepId: String?,
    val nextExecuteAt: String?,
    val createdAt: String?,
    val pausedReason: String?,
    val repliedAt: String?,
    val replyIntent: String?,
    val replyIntentSource: String?,
    val oooUntil: String?,
    val metadata: JsonObject?,
    val contact: SeqContactRef?,
    val currentStep: SeqCurrentStep?,
) {
    companion object {
        fun of(j: J): SeqEnrollment {
            // This is a var because it is replaced below when the node is an array. All later
            // current_step reads go through it, not through j.
            var stepJson = j["current_step"]
            // current_step may arrive wrapped in an array; use its first entry
            if (stepJson.element is JsonArray) {
                // Only index 0 is used, so any further entries in the array are ignored.
                stepJson = stepJson[0]
            }
            // An absent status becomes "active". Metadata is kept only when it is a JSON object,
            // and any other shape becomes null. currentStep exists only if the step has an id
            // text. step_type defaults to "custom", and position is truncated by toInt, so 3.0 and
            // 3.9 both give 3.
            return SeqEnrollment(
                id = j["id"].text ?: "",
                contactId = j["contact_id"].text,
                status = j["status"].text ?: "active",
                currentStepId = j["current_step_id"].text,
                nextExecuteAt = j["next_execute_at"].text,
                createdAt = j["created_at"].text,
                pausedReason = j["paused_reason"].string,
                repliedAt = j["replied_at"].text,
                replyIntent = j["reply_intent"].text,
                replyIntentSource = j["reply_intent_source"].text,
                oooUntil = j["ooo_until"].text,
                metadata = j["metadata"].element as? JsonObject,
                contact = SeqContactRef.of(j["contact"]),
                currentStep = stepJson["id"].text?.let { stepId ->
                    SeqCurrentStep(
                        stepId,
                        stepJson["step_type"].text ?: "custom",
                        stepJson["position"].double?.toInt(),
                        stepJson["execution_mode"].text,
                    )
                },
            )
        }
    }
}
