/*
 * Wraps a call to sheetLambda13 as a no-argument function. It holds the scope, the three mutable
 * states, the text and onResult, and passes them unchanged on every invocation.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class InboxSheetsLambda13(
    private val scope: CoroutineScope, private val state: MutableState<CoachSheetState?>,
    private val pickerState: MutableState<CoachSheetState?>,
    private val sheetState: MutableState<PickerState?>,
    private val text: String, private val onResult: (List<String>) -> Unit
) : () -> Unit {
    override fun invoke() = sheetLambda13(scope, state, pickerState, sheetState, text, onResult)
}
