/*
 * Wraps the team-activity body as a lazy list item, passing every argument unchanged to
 * TeamActivityContent inside a gutter with 8 dp of top padding.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.TeamActivityItem(
    members: List<J>,
    selected: J?,
    list: InsightLoad,
    selectedId: MutableState<String?>,
    period: MutableState<String>,
) {
    Gutter(Modifier.padding(top = 8.dp)) {
        TeamActivityContent(members, selected, list, selectedId, period)
    }
}
