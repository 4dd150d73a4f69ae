package company.thetool.everything.features.insights

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.FlowCollector

// Scrolls so the "now" marker sits 66dp below the top of the viewport on each emission.
private class TimelineScrollCollector(
    private val scroll: ScrollState,
    private val density: Density,
    private val nowTop: Dp,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Ignores the emitted value. With nowTop 100dp this scrolls to 34dp in pixels; below 66dp
        // it clamps to 0.
        scroll.scrollTo(with(density) { maxOf(0.dp, nowTop - 66.dp).roundToPx() })
    }
}
