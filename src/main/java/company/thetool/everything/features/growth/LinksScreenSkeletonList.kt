/*
 * Emits placeholder links inside a lazy list item, asking SkelCardList for six outlined rows, each
 * with a 36 dp tile lead and two title lines.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SkelCardList
import company.thetool.everything.ui.kit.SkelCardStyle
import company.thetool.everything.ui.kit.SkelLead

@Composable
internal fun LazyItemScope.LinksScreenSkeletonList() {
    SkelCardList(
        rows = 6,
        lead = SkelLead.Tile(size = 36.dp),
        titleLines = 2,
        style = SkelCardStyle.Outline,
    )
}
