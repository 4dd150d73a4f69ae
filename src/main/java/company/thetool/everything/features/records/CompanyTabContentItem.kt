/*
 * Shows the content of the current company tab as a lazy list item padded 20 dp from the top,
 * forwarding callbacks that raise showTask or switch tab.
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

internal class CompanyTabContentItem(private val model: RecordDetailModel, private val r: JsonObject, private val tab:
MutableState<String>, private val showTask: MutableState<Boolean>) {

    @Composable
    fun LazyItemScope.Content() {
        Box(modifier = Modifier.padding(top = 20.dp),
                contentAlignment = Alignment.TopStart) {
            // Only the key string is passed down, so switching tab recomposes this item with the
            // new tab's content.
            CompanyTabContent(model, r, tab.value, { showTask.value = true },
                    { key -> tab.value = key })
        }
    }
}
