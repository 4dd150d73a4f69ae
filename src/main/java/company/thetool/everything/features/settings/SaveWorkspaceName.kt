/*
 * Saving the name is left entirely to the model's saveName.
 */
package company.thetool.everything.features.settings

suspend fun saveWorkspaceName(model: WorkspaceModel) {
    model.saveName()
}
