/*
 * Bundles the sheet's states and callbacks into a no-argument function object, so a save control
 * can use it directly as its click handler.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FrameworkCreateSheetAction(
    private val coroutineScope: CoroutineScope,
    private val nameState: MutableState<String>,
    private val summaryState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onCreated: (String) -> Unit,
    private val sourceState: MutableState<String>,
    private val typeState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call hands the same state holders and callbacks held by this instance to onSaveClicked,
     * in constructor order.
     */
    override fun invoke() = onSaveClicked(
        coroutineScope,
        nameState,
        summaryState,
        onDismiss,
        onCreated,
        sourceState,
        typeState,
        savingState,
    )
}
