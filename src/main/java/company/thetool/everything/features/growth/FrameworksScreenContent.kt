/*
 * Turns shared state into a LazyColumn: rowsState is null until loaded, kindState picks which rows
 * appear by their "kind" field, and exactly one body follows the title.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.PageBarSwitcher

// Pull-to-refresh content of the frameworks screen: the title, then a skeleton while rows load,
// an empty notice, or the rows of the selected kind.
@Composable
internal fun BoxScope.FrameworksList(
    padding: PaddingValues,
    switcher: PageBarSwitcher,
    kindLabel: String,
    nav: AppNav,
    rowsState: MutableState<List<SJ>?>,
    kindState: MutableState<String>,
) {
    val rows by rowsState
    val kind by kindState
    // The bottom gets 120dp beyond the incoming inset so the last row can scroll above the bottom
    // edge.
    val contentPadding = PaddingValues(
        top = padding.calculateTopPadding(),
        bottom = padding.calculateBottomPadding() + 120.dp,
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "title") {
            FrameworksTitle(switcher)
        }
        // The local copy allows the null smart cast that a delegated property forbids.
        val r = rows
        val shown = r?.filter { i -> i["kind"].text == kind } ?: emptyList()
        // Null is checked first, so loading shows the skeleton; loaded rows of kinds "a" and "b"
        // with kind "c" show the empty notice instead. Row keys come from "id" and must be unique.
        if (r == null) item(key = "skel") { FrameworksSkeleton() }
        else if (shown.isEmpty()) item(key = "empty") { with(FrameworkKindEmptyItem(kindLabel, kindState)) { invoke() } }
        else items(shown.size, key = { idx -> shown[idx]["id"].str }) { idx -> with(FrameworkItem(shown, nav)) { invoke(idx) } }
    }
}
