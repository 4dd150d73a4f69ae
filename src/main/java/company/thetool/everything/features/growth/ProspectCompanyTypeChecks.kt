/*
 * Shows the companyType options through Checks, marked by q.companyTypes, and reports a changed
 * selection to onChange as a copy of q with only companyTypes replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectCompanyTypeChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Checks(ProspectFilterOptions.companyType, q.companyTypes) {
            onChange(q.copy(companyTypes = it))
        }
    }
}
