/*
 * Loading the detail only delegates to the model's load.
 */
package company.thetool.everything.features.deals

internal suspend fun DealDetailModel.loadDetail() {
    load()
}
