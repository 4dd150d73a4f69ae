/*
 * Uses the shared tenure options for q.yearsOfExperience; a changed selection reaches onChange as
 * a copy of q with only yearsOfExperience replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectYearsOfExperienceChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Checks(ProspectFilterOptions.tenure, q.yearsOfExperience) {
            onChange(q.copy(yearsOfExperience = it))
        }
    }
}
