/*
 * Saves the workspace currency by delegating to the model's saveCurrency.
 */
package company.thetool.everything.features.settings

internal suspend fun saveWorkspaceCurrency(model: WorkspaceModel) {
    model.saveCurrency()
}
