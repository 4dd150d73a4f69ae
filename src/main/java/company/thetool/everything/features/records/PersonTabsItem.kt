/*
 * Shows the tabbed person sections under 20 dp of top padding. It reads the selected tab and the
 * show-hidden flag from state on each recomposition, and routes user actions back into those
 * states and the sheet key.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/** Tabbed personal sections. */
@Composable
fun LazyItemScope.PersonTabsItem(
    model: RecordDetailModel,
    r: JsonObject,
    tab: MutableState<String>,
    showHidden: MutableState<Boolean>,
    sheet: MutableState<String>,
) =
    Box(Modifier.padding(top = 20.dp), Alignment.TopStart) {
        // The toggle reads the current flag and writes its negation, and onStartAdd stores
        // whatever sheet key the content passes.
        PersonTabContent(
            model = model,
            record = r,
            tab = readTab(tab),
            showHidden = readShowHidden(showHidden),
            onToggleShowHidden = { writeShowHidden(showHidden, !readShowHidden(showHidden)) },
            onStartAdd = { writeSheet(sheet, it) },
            onTabChange = { selectTab(tab, it) },
        )
    }
