/*
 * Starts each overview section load of the model as its own coroutine in the caller's scope, so
 * the loads run concurrently and independently.
 */
package company.thetool.everything.features.insights

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class OverviewModelLoadAll(private val model: OverviewModel) {
    /**
     * Returns only the Job of the last launch, the social load; the other loads are not tracked by
     * it.
     */
    operator fun invoke(scope: CoroutineScope): Job = with(scope) {
        launch { runCatching { model.loadCalendar() } }
        launch { runCatching { model.loadTasks() } }
        launch { runCatching { model.loadDeals() } }
        launch { runCatching { model.loadDocs() } }
        launch { runCatching { model.loadMoney() } }
        launch { model.loadTicketsAndJobs() }
        launch { runCatching { model.loadSocial() } }
    }
}
