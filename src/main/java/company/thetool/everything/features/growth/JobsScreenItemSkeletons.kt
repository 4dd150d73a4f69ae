/*
 * Emits placeholder job cards inside a lazy list item, giving SkelGroupedCards groups of 3 and 2,
 * a 40 dp logo lead and three title lines.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelGroupedCards

@Composable
internal fun LazyItemScope.JobsScreenSkeletonCards() {
    SkelGroupedCards(groupSizes = listOf(3, 2), lead = SkelLead.Logo(size = 40.dp), titleLines = 3)
}
