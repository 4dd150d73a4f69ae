/*
 * Shows a multi-select of seniority levels and keeps the chosen levels as a list in the caller's
 * state.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class IcpPersonaSeniorityField(
    private val seniorityDelegate: MutableState<List<String>>
) {
    @Composable
    operator fun invoke() {
        // No label map is passed here, so the stored values are these display strings exactly, for
        // example "C-Suite".
        val list = listOf("IC", "Manager", "Director", "VP", "C-Suite")
        var seniority by seniorityDelegate
        FormMulti(list, seniority) {
            seniority = it
        }
    }
}
