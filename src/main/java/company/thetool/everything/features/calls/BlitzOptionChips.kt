/*
 * Draws one OptionChip per entry in purposes inside a flow row, treating the shared purpose state
 * as a single selection keyed by option id, so at most one chip shows as selected.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// The call-purpose chips; tapping the selected chip clears the selection.
@Composable
internal fun FlowRowScope.BlitzOptionChips(
    purposes: MutableState<List<CallOption>>,
    purpose: MutableState<String?>,
) {
    purposes.value.forEach { option ->
        val selected = purpose.value == option.id
        // The click lambda is remembered per option, so it keeps the same identity across
        // recompositions; it reads purpose.value at tap time rather than the captured selected
        // flag, so it never acts on a stale value.
        OptionChip(
            option.name,
            selected,
            null,
            remember(option) {
                { purpose.value = if (purpose.value == option.id) null else option.id }
            },
        )
    }
}
