/*
 * Places the deal header as a lazy list item, padded 20dp on each side and aligned to the top
 * start.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DealHeaderItem(model: DealDetailModel, data: DealDetailData, taskOpen: MutableState<Boolean>) {
    Box(modifier = Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart) {
        // The trailing lambda only sets taskOpen, so the caller's state decides what opens.
        DealHeader(model = model, data = data) { taskOpen.value = true }
    }
}
