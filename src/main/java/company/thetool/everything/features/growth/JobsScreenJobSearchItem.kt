/*
 * Lazy-list item that shows the job search view for the known statuses.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class JobsScreenJobSearchItem(
    private val jobsData: JobsData,
    private val dataState: MutableState<JobsData>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        JobSearchView(jobsData.statuses) {
            // A job reported by the view goes to the front of the list; statuses and resumes carry
            // over unchanged.
            updateJobsScreen(dataState) { data ->
                JobsData(listOf(it) + data.jobs, data.statuses, data.resumes)
            }
        }
    }
}
