package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.plain
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject

/** Waits for the prior save, then patches the settings; restores the previous settings on failure. */
internal suspend fun SeqDetailModel.saveSettings(prior: Job?, body: JsonObject, previous: JsonObject) {
    // Each save waits for the one before it, so patches go out in order.
    prior?.join()
    try {
        SeqService.patch(id, mapOf("settings" to body.plain()))
    } catch (e: Exception) {
        sequence = sequence?.copy(settings = previous)
        SeqToasts.error(e, "Failed to save sequence settings")
    }
}
