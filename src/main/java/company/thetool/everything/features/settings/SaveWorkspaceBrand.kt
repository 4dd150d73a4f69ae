/*
 * Saves the workspace brand by delegating to the model's saveBrand.
 */
package company.thetool.everything.features.settings

internal suspend fun saveWorkspaceBrand(model: WorkspaceModel) {
    model.saveBrand()
}
