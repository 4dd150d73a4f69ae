package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

/** Re-fetches the jobs board into [data]. */
internal suspend fun loadJobsAction(data: MutableState<JobsData?>) {
    // This suspends until loadJobs returns, so call it from a coroutine.
    loadJobs(data)
}
