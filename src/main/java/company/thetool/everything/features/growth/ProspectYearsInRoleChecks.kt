/*
 * Shows the same tenure options as years-at-company, marked by q.yearsInRole, and passes a changed
 * selection to onChange as a copy of q with only yearsInRole replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectYearsInRoleChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Checks(ProspectFilterOptions.tenure, q.yearsInRole) {
            onChange(q.copy(yearsInRole = it))
        }
    }
}
