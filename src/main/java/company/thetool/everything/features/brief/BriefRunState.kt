package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/// Live state of the brief's run.
data class BriefRunState(
    /// Run status, e.g. "pending", "claimed", "running"; null when absent.
    val status: String?,
    val agent: String?,
    /// How long the request has gone unclaimed (ms).
    val unclaimedMs: Double?,
    val errorCode: String?,
    /// Machine state, e.g. "ready", "none", "offline", "signed_out".
    val machine: String?,
    val cliStatus: String?,
) {
    companion object {
        fun parse(j: JsonElement): BriefRunState? {
            // Anything but a JSON object, including JSON null, yields no run state. A pending
            // brief then reads as Working.
            if (j !is JsonObject) return null
            // Keys here are camelCase, unlike the snake_case keys BriefRow reads.
            return BriefRunState(
                status = j.s("status"),
                agent = j.s("agent"),
                unclaimedMs = j.d("unclaimedMs"),
                errorCode = j.s("errorCode"),
                machine = j.s("machine"),
                cliStatus = j.s("cliStatus"),
            )
        }
    }
}
