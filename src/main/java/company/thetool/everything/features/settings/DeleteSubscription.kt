/*
 * Sends a DELETE to the subscription's id path for this install.
 */
package company.thetool.everything.features.settings

suspend fun deleteSubscription(model: AppsModel, installId: String, sub: SJ) {
    model.call(installId, "/subscriptions/${sub["id"].str}", "DELETE")
}
