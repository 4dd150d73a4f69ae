/*
 * Shows seniority choices as a check sheet and reports each change as a copy of the query.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

/** The seniority facet as a check sheet. */
internal class ProspectSeniorityChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Options are mapped to value-to-label pairs first.
        Checks(
            ProspectFilterOptions.seniority.map { it.value to it.label },
            q.seniority,
        ) { onChange(q.copy(seniority = it)) }
    }
}
