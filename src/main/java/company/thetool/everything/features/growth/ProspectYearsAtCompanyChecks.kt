/*
 * Shows the tenure options through Checks, marked by q.yearsAtCompany, and passes a changed
 * selection to onChange as a copy of q with only that field replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectYearsAtCompanyChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Checks(ProspectFilterOptions.tenure, q.yearsAtCompany) {
            onChange(q.copy(yearsAtCompany = it))
        }
    }
}
