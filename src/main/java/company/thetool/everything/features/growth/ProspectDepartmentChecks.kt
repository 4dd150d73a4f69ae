/*
 * Renders the department facet as a composable check sheet that reports each new selection as a
 * copy of the query.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

/** The department facet as a check sheet. */
internal class ProspectDepartmentChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Options are passed as value-to-label pairs alongside the query's current departments.
        Checks(
            ProspectFilterOptions.departments.map { it.value to it.label },
            q.departments,
        ) { onChange(q.copy(departments = it)) }
    }
}
