package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/**
 * Saves the chosen assistant to the profile. Rolls the choice back
 * if the write didn't go through.
 */
suspend fun saveAgent(
    def: AgentDef,
    uid: String,
    previous: String,
    agent: MutableState<String>,
    saving: MutableState<String?>,
) {
    // On any failure the stored profile keeps the old value, so agent is reset to previous below.
    try {
        SettingsDB.update("profiles", mapOf("preferred_agent" to def.id), id = uid)
        SettingsToaster.success("Assistant now runs on ${def.cli}")
    } catch (e: Exception) {
        agent.value = previous
        SettingsToaster.error("Could not save that")
    }
    // Runs after success and after any caught exception, so the saving marker clears.
    saving.value = null
}
