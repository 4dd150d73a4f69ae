/*
 * A single-line title input bound to the sheet's title state, whose value also decides whether the
 * create button is enabled.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The title input of the bulk task sheet.
internal class RecordBulkTaskSheetTitleField(
    private val titleState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RecordTextField(
            value = readTitle(titleState),
            onValueChange = ({ value -> writeTitle(titleState, value) }),
            placeholder = "What needs doing?",
        )
    }
}
