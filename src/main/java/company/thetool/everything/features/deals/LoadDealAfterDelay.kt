/*
 * Waits one second, then calls load on the given deal detail model.
 */
package company.thetool.everything.features.deals

import kotlinx.coroutines.delay

private suspend fun loadDealAfterDelay(model: DealDetailModel) {
    delay(1_000)
    model.load()
}
