package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SkelParagraph
import company.thetool.everything.ui.kit.SkelProperties

// Stable lambda instances, created once and reused across compositions.
object RecordDetailPartsSkeletons {

    /**
     * The ColumnScope receiver means this can only be called inside a Column's content.
     */
    @JvmField
    internal var paragraphSkeleton: @Composable ColumnScope.() -> Unit = { SkelParagraph(lines = 3, 14F, 6.dp) }

    @JvmField
    internal var propertiesSkeleton: @Composable ColumnScope.() -> Unit = { SkelProperties(rows = 4, 80.dp) }

    /**
     * Same call as paragraphSkeleton but a separate instance, so editing one leaves the other unchanged.
     */
    @JvmField
    internal var otherParagraphSkeleton: @Composable ColumnScope.() -> Unit = { SkelParagraph(lines = 3, 14F, 6.dp) }
}
