package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.SkelLine

// Stable lambda instances, created once and reused across compositions.
object ComposableSingletonsPersonDetailScreenKt {

    /**
     * The LazyItemScope receiver means this can only be used as lazy list item content.
     */
    @JvmField
    internal var lambda_1: @Composable LazyItemScope.() -> Unit = { EmptyNote("This person isn't here", "They may have been deleted." ) }

    /**
     * Only topPadding is set, so every other skeleton parameter keeps its default.
     */
    @JvmField
    internal var lambda_2: @Composable LazyItemScope.() -> Unit = { RecordPageSkeleton(topPadding = 0.dp) }

    @JvmField
    internal var lambda_3: @Composable () -> Unit = { SkelLine(w = 160.dp, sp = 14F) }
}
