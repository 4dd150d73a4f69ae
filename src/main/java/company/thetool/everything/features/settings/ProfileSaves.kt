package company.thetool.everything.features.settings

import company.thetool.everything.ui.kit.Haptic

// Single-write saves for the account profile rows. Failure shows an error toast.
object ProfileSaves {
    // Stores null for empty, otherwise the trimmed value, then refreshes the session.
    suspend fun field(column: String, value: String) {
        val v = value.trim()
        try {
            // A blank input is stored as null, not as an empty string.
            SettingsDB.update("profiles", mapOf(column to v.ifEmpty { null }), id = SettingsSession.userId)
            Haptic.success()
            // The refresh runs only after a successful update, so on failure the session keeps its
            // old values.
            SettingsSession.refresh()
        } catch (_: Exception) {
            SettingsToaster.error("Failed to save")
        }
    }

    // Writes null when blank or when equal to the mirrored "own_linkedin_" value.
    suspend fun mirror(column: String, value: String) {
        val original = SettingsSession.profile.get("own_linkedin_$column").str.trim()
        val v = value.trim()
        // A value equal to the mirrored original is stored as null, the same as a blank one.
        val toStore = if (v.isEmpty() || v == original) null else v
        try {
            SettingsDB.update("profiles", mapOf(column to toStore), id = SettingsSession.userId)
            Haptic.success()
            SettingsSession.refresh()
        } catch (_: Exception) {
            SettingsToaster.error("Failed to save")
        }
    }

    // Updates phone_status, then refreshes the session.
    suspend fun phoneStatus(status: String) {
        // Unlike the other saves, the status is not trimmed and no haptic fires.
        try {
            SettingsDB.update("profiles", mapOf("phone_status" to status), id = SettingsSession.userId)
            SettingsSession.refresh()
        } catch (_: Exception) {
            SettingsToaster.error("Failed to update status")
        }
    }
}
