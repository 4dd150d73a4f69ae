/*
 * Suspending wrapper that passes the jobs data state to the screen loader.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

internal class JobsScreenLoadAction(
    private val data: MutableState<JobsData>,
) {
    suspend fun load() {
        jobsScreenLoad(data)
    }
}
