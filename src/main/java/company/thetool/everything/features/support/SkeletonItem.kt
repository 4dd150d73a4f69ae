package company.thetool.everything.features.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.SkelTrail

/** One progressive chunk of the client skeleton roster. */
private class SkeletonItem(private val state: MutableIntState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the shared state here makes this item recompose whenever anyone changes it.
        val count = state.intValue
        // Each new count relaunches the effect, which adds 100 again, so from 0 the value steps to
        // 100, then 200, and on while composed.
        LaunchedEffect(count) { state.intValue += 100 }
        SkelRows(count = 2, lead = SkelLead.Logo(36.dp), lines = 1, trail = SkelTrail.Value)
    }
}
