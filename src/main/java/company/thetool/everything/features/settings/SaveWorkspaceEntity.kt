package company.thetool.everything.features.settings

/**
 * Failures show an error toast instead of reaching the caller.
 */
internal suspend fun saveWorkspaceEntity(entity: SJ, values: Map<String, Any?>) {
    try {
        SettingsDB.update("workspace_entities", values, id = entity.get("id").str)
        SettingsToaster.success("Entity saved")
    } catch (_: Exception) { SettingsToaster.error("Failed to save entity") }
}
