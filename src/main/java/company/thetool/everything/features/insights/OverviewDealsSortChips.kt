/*
 * Draws one filter chip per entry in OverviewDealFilter.sortLabels and makes the sort order a
 * single choice held in sort. A chip is selected when its key equals sort.value, and its
 * remembered click lambda writes that key back. Tapping a chip recomposes the row with the
 * highlight moved, and tapping the chip that is already selected writes the same key again.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class OverviewDealsSortChips(
    private val sort: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The row is skipped only when the low two bits of changed equal 2 and the composer
        // reports it may skip.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1272274520,
                    changed,
                    -1,
                    "company.thetool.everything.features.insights.OverviewDealsCard.<anonymous>.<anonymous>.<anonymous> (OverviewCards.kt:288)",
                )
            }

            for ((key, label) in OverviewDealFilter.sortLabels) {
                val selected = sort.value == key
                // Keep one click handler per sort option across recompositions
                composer.startReplaceGroup(-74496769)
                val keyChanged = composer.changed(key)
                var remembered = composer.rememberedValue()
                // The stored lambda is replaced only when key changed or the slot is still empty.
                if (keyChanged || remembered === Composer.Empty) {
                    remembered = {
                        sort.value = key
                    }
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                val onClick = remembered as () -> Unit
                composer.endReplaceGroup()
                FilterChip(label, selected, null, null, onClick, composer, 0, 12)
            }

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
