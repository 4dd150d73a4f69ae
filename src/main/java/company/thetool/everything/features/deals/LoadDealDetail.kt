package company.thetool.everything.features.deals

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Loads stages and open-task count in parallel.
 */
internal suspend fun loadDealDetail(model: DealDetailModel, data: DealDetailData) = coroutineScope {
    val stagesDef = async { loadDealStages(data) }
    val openTasksDef = async { loadOpenTasks(model) }
    // Keep the existing stages whenever the fetch yields none.
    model.stages = stagesDef.await() ?: model.stages
    // loadOpenTasks errors are not caught here; coroutineScope rethrows them and cancels the
    // stages fetch if still running.
    model.openTasks = openTasksDef.await()
}
