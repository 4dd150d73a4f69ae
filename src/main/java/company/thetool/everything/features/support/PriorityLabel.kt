/*
 * Renders the priority selector's anchor by wrapping the priority pill content in SelectLabel,
 * reading the shared priority state.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PriorityLabel(private val priority: MutableState<String>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SelectLabel { PriorityLabelContent(priority)(this) }
    }
}
