/*
 * Re-saves the unsubscribe flag and text exactly as the model currently holds them, with no caller
 * input.
 */
package company.thetool.everything.features.settings

suspend fun workspaceUnsubscribeSaveCurrent(model: WorkspaceModel) {
    model.saveUnsubscribe(model.unsubEnabled, model.unsubText)
}
