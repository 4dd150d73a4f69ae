/*
 * Holds one step of a sequence, built from a JSON record by the companion's of. Step-specific
 * settings stay in the raw config object and are read on demand through label and cfg.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonObject

/** One step of a sequence, with its node position. Missing fields fall back to defaults. */
data class SeqStep(
    val id: String,
    val stepType: String,
    val position: Int,
    val delayMinutes: Int,
    val executionMode: String,
    val config: JsonObject,
    val parentStepId: String?,
    val branchKey: String?,
    val nodeX: Double,
    val nodeY: Double,
    val updatedAt: String? = null,
) {
    /**
     * Returns an empty string when config has no label text.
     */
    val label: String get() = J(config)["label"].text ?: ""
    fun cfg(key: String): J = J(config)[key]

    companion object {
        /**
         * Only id, stepType, executionMode and the node coordinates get explicit fallbacks. The
         * parent, branch and update fields stay null when absent.
         */
        fun of(j: J) = SeqStep(
            id = j["id"].text ?: "",
            stepType = j["step_type"].text ?: "custom",
            position = j["position"].int,
            delayMinutes = j["delay_minutes"].int,
            executionMode = j["execution_mode"].text ?: "manual",
            config = j["config"].jsonObject,
            parentStepId = j["parent_step_id"].text,
            branchKey = j["branch_key"].text,
            nodeX = j["node_x"].double ?: 0.0,
            nodeY = j["node_y"].double ?: 0.0,
            updatedAt = j["updated_at"].text,
        )
    }
}
