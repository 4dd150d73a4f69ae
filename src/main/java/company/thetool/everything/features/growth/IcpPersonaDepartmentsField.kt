/*
 * Shows a tag input for departments. Each callback assigns a whole new list to the caller's state
 * rather than adding to the old one.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class IcpPersonaDepartmentsField(
    private val departmentsDelegate: MutableState<List<String>>
) {
    @Composable
    operator fun invoke() {
        var departments by departmentsDelegate
        FormTags("Add a department", departments) {
            departments = it
        }
    }
}
