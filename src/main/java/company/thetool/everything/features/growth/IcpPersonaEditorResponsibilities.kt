/*
 * Renders a form area labelled "What they own" that shows the shared responsibilities text and
 * writes each edit straight back into that same state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class IcpPersonaEditorResponsibilities(val responsibilities: (MutableState<String>)) {
    @Composable
    fun Content() {
        FormArea(
            label = "What they own",
            value = responsibilities.readResponsibilities(),
            onChange = { responsibilities.writeResponsibilities(it) },
        )
    }
}
