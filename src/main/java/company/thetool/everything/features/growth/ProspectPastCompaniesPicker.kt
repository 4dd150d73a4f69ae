/*
 * Wraps ProspectCompanyPicker around q.pastCompanies and passes each new selection to onChange as
 * a copy of the query with only pastCompanies replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectPastCompaniesPicker(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ProspectCompanyPicker(q.pastCompanies) { onChange(q.copy(pastCompanies = it)) }
    }
}
