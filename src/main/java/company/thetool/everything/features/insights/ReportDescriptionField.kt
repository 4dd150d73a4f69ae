/*
 * Binds the caller's description state to a brand field that wraps onto at most two lines.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.BrandField

/** The field for the report's description, up to two lines. */
@Composable
internal fun ReportDescriptionField(description: MutableState<String>) {
    var value by description
    // Each edit is written back into the shared state, so the caller sees it.
    BrandField(
        value,
        { value = it },
        "What this report is for, and who reads it.",
        singleLine = false,
        maxLines = 2,
    )
}
