/*
 * Shows headcount choices as a check sheet and reports each change as a copy of the query.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

/** The headcount facet as a check sheet. */
internal class ProspectHeadcountChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Headcount options are passed without being mapped to pairs.
        Checks(ProspectFilterOptions.headcount, q.headcount) { onChange(q.copy(headcount = it)) }
    }
}
