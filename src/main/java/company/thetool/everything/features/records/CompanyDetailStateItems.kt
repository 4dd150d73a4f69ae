/*
 * Supplies composable list items for a company detail page: a not-found note and a loading
 * skeleton.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.EmptyNote

// Stable lambda instances, created once and reused across compositions.
object CompanyDetailStateItems {

    /**
     * A var, so reassigning it swaps the note.
     */
    @JvmField
    internal var missingNote: @Composable LazyItemScope.() -> Unit = { EmptyNote("This company isn't here", "It may have been deleted." ) }

    /**
     * Passes true and 0.dp positionally to RecordPageSkeleton.
     */
    @JvmField
    internal var loadingSkeleton: @Composable LazyItemScope.() -> Unit = { RecordPageSkeleton(true, 0.dp) }
}
