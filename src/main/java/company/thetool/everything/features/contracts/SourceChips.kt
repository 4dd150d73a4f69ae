/*
 * Renders one toggle pill per source pair, labelled with the pair's second element. A pill shows
 * as selected when its first element equals the shared state, and selecting it stores that first
 * element.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SourceChips(
    private val sources: List<Pair<String, String>>,
    private val sourceDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        for (s in sources) {
            CTogglePill(s.second, selected = sourceDelegate.value == s.first, onSelect = { sourceDelegate.value = s.first })
        }
    }
}
