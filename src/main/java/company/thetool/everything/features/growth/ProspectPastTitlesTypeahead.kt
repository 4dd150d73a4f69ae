/*
 * Binds a SalesNavTypeahead for titles to q.pastTitles, and passes each edit to onChange as a copy
 * of the query with only pastTitles replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectPastTitlesTypeahead(
    private val q: ProspectPeopleQuery,
    private val via: ProspectSearchCaps.Via,
    private val onChange: (ProspectPeopleQuery) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The fourth argument is true only when via is Pool; what that flag changes is decided
        // inside SalesNavTypeahead.
        SalesNavTypeahead(
            "TITLE",
            "e.g. Head of Sales",
            q.pastTitles,
            via == ProspectSearchCaps.Via.Pool,
        ) { onChange(q.copy(pastTitles = it)) }
    }
}
