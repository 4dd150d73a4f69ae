/*
 * Renders one row of a lazy indexed list. It merges change flags for the scope and the index into
 * the bitmask i2. It skips the row when Compose allows it, and otherwise draws a VersionView for
 * the BriefVersion taken from `$versions`, comparing it with the previous element of list.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class BriefHistoryItemLambda(list: List<*>, list2: List<*>) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    private val `$versions`: List<*> = list
    private val list: List<*> = list2

    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, i: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var i2: Int
        // If the caller left bits under mask 6 unset, they record whether the scope changed: 4
        // means changed, 2 means unchanged.
        if ((i and 6) == 0) {
            i2 = (if (composer.changed(lazyItemScope)) 4 else 2) or i
        } else {
            i2 = i
        }
        // The bits under mask 48 hold the same state for index: 32 means changed, 16 means
        // unchanged.
        if ((i and 48) == 0) {
            i2 = i2 or (if (composer.changed(index)) 32 else 16)
        }
        // Mask 147 is 128+16+2+1. For example, i=128 with nothing changed gives 128|2|16=146, so
        // the row is skipped.
        if ((i2 and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, i2, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            // Throws if index is outside `$versions` or the element is not a BriefVersion.
            val briefVersion = this.`$versions`[index] as BriefVersion
            composer.startReplaceGroup(1911632073)
            // The date header is shown for the first entry and whenever the date differs from the previous entry
            VersionView(briefVersion, index == 0, index == 0 || (this.list[index - 1] as BriefVersion).briefDate != briefVersion.briefDate, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
