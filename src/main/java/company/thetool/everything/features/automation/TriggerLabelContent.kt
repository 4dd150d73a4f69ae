/*
 * Shows the current trigger's label, falling back to a prompt when no trigger value matches, as
 * with an unknown type.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TriggerLabelContent(private val t: MutableState<String>) {
    @Composable operator fun invoke() {
        val cur = WFTriggerDefs.triggers.find { it.value == t.value }
        SelectFace(cur?.label ?: "Choose a trigger")
    }
}
