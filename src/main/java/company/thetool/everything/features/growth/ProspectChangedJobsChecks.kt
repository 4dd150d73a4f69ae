/*
 * Shows two Check controls bound to the query's changedJobs and postedOnLinkedIn flags. Each class
 * holds q as a val and never changes it, so a new selection appears only once the caller builds a
 * new instance from the query it got through onChange.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectChangedJobsChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Check(
            "Changed jobs recently",
            q.changedJobs,
        ) { onChange(q.copy(changedJobs = it)) }
        // Each callback copies only its own field, so the other flag keeps its current value.
        Check(
            "Posted on LinkedIn",
            q.postedOnLinkedIn,
        ) { onChange(q.copy(postedOnLinkedIn = it)) }
    }
}
