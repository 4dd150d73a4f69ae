package company.thetool.everything.features.settings

/**
 * Failures show an error toast instead of reaching the caller; it answers whether the entity was saved.
 */
internal suspend fun saveWorkspaceEntity(entity: SJ, values: Map<String, Any?>): Boolean {
    try {
        SettingsDB.update("workspace_entities", values, id = entity.get("id").str)
        SettingsToaster.success("Entity saved")
        return true
    } catch (_: Exception) { SettingsToaster.error("Failed to save entity") }
    return false
}
