package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SkelBlock

// Stable lambda instances, created once and reused across compositions.
object EngagementTimelineSkeletons {

    /**
     * It has no receiver, so it fits any plain composable slot. The block is 150 by 14 dp.
     */
    @JvmField
    internal var skeletonBlock: @Composable () -> Unit = { SkelBlock(w = 150.dp, h = 14.dp) }
}
