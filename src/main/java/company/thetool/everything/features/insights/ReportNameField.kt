/*
 * Binds the caller's name state to a brand field that takes focus when shown.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.BrandField

/** The field for the report's name. */
@Composable
internal fun ReportNameField(name: MutableState<String>) {
    var value by name
    // Each edit replaces the state's value for the caller.
    BrandField(value, { value = it }, "Weekly sales review", autoFocus = true)
}
