/*
 * Binds a SalesNavTypeahead for schools to q.schools, and passes each edit to onChange as a copy
 * of the query with only schools replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectSchoolsTypeahead(
    private val q: ProspectPeopleQuery,
    private val via: ProspectSearchCaps.Via,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The fourth argument is true only for Via.Pool; every other via value passes false.
        SalesNavTypeahead(
            "SCHOOL",
            "e.g. Stanford University",
            q.schools,
            via == ProspectSearchCaps.Via.Pool,
        ) { onChange(q.copy(schools = it)) }
    }
}
