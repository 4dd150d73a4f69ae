/*
 * Shows the current error message from a shared state as a padded card in a lazy list.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ErrorItem(
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The state must be non-null whenever this item is composed; a null value throws
        // NullPointerException here.
        MtgErrorCard(
            text = error.value!!,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
