package company.thetool.everything.features.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** "Clear" pick row: emits a null pick and dismisses the sheet. */
internal class SupportPickClearItem(
    private val onPick: (SupportPick?) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reports the null pick before dismissing the sheet; this row is always drawn as selected.
        PickRow("Clear", selected = true, emptyLabelIcon) { onPick(null); onDismiss() }
    }
}
