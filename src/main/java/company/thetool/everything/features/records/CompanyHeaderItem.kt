/*
 * Renders the company header as a lazy list item and connects its two callbacks to state held by
 * the caller: one sets showTask to true, the other writes the chosen key into tab.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.LocalPageBarState
import kotlinx.serialization.json.JsonObject

/** Company header card; uses the page bar's header modifier when a page bar is present. */
internal class CompanyHeaderItem(private val model: RecordDetailModel, private val r: JsonObject, private val showTask: MutableState<Boolean>, private val tab: MutableState<String>) {

    @Composable
    fun LazyItemScope.Content() {
        val pageBarState = LocalPageBarState.current
        // When LocalPageBarState provides no state, the header falls back to a plain Box aligned
        // top-start.
        val contentModifier = (pageBarState?.headerModifier() ?: Modifier)

        Box(modifier = contentModifier, contentAlignment = Alignment.TopStart) {
            CompanyHeader(
                model,
                r,
                { showTask.value = true },
                { key -> tab.value = key }
            )
        }
    }
}
