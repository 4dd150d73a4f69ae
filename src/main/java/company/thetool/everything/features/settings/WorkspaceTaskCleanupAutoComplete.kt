/*
 * Passes the enabled flag unchanged to the model's setAutoComplete, suspending until it returns.
 */
package company.thetool.everything.features.settings

suspend fun workspaceTaskCleanupAutoComplete(model: WorkspaceModel, enabled: Boolean) {
    model.setAutoComplete(enabled)
}
