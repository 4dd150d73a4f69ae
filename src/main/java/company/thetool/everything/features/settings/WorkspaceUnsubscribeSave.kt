/*
 * Saves the caller's enabled flag together with whatever unsubText the model already holds.
 */
package company.thetool.everything.features.settings

suspend fun workspaceUnsubscribeSave(model: WorkspaceModel, enabled: Boolean) {
    model.saveUnsubscribe(enabled, model.unsubText)
}
