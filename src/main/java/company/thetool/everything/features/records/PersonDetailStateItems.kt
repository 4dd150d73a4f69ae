/*
 * Supplies composable pieces for a person detail page: a not-found note, a loading skeleton and a
 * skeleton text line.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.SkelLine

// Stable lambda instances, created once and reused across compositions.
object PersonDetailStateItems {

    @JvmField
    internal var missingNote: @Composable LazyItemScope.() -> Unit = { EmptyNote("This person isn't here", "They may have been deleted." ) }

    /**
     * Only topPadding is named; unlike the company version, no leading boolean is passed.
     */
    @JvmField
    internal var loadingSkeleton: @Composable LazyItemScope.() -> Unit = { RecordPageSkeleton(topPadding = 0.dp) }

    /**
     * Has no LazyItemScope receiver, unlike the other two.
     */
    @JvmField
    internal var skeletonLine: @Composable () -> Unit = { SkelLine(w = 160.dp, sp = 14F) }
}
