/*
 * Renders the add-partner row at the end of a lazy list. Tapping the row sets the shared adding
 * state to true, and this class never sets it back to false. The two padding calls stack, so the
 * row gets the gutter on both sides, then 10dp above and 16dp below.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Metrics

internal class PartnersAddItem(
    private val adding: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(
            modifier = Modifier
                .padding(horizontal = Metrics.gutter)
                .padding(top = 10.dp, bottom = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) { SupportAddRow("Add a partner company...", true, onClick = { adding.value = true }) }
    }
}
