/*
 * Draws one filter chip per entry in OverviewDealFilter.closeLabels and makes the close bucket a
 * single choice: a tap writes that entry's key into closeBucket. The same MutableState is read for
 * each chip's selected flag and written by the click lambdas, so a tap recomposes the row and
 * moves the highlight to the tapped chip.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class OverviewDealsCloseChips(
    private val closeBucket: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // With the low two bits of changed equal to 2 and a composer that may skip, the whole row
        // is skipped; any other value rebuilds it.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    2070860937,
                    changed,
                    -1,
                    "company.thetool.everything.features.insights.OverviewDealsCard.<anonymous>.<anonymous>.<anonymous> (OverviewCards.kt:287)",
                )
            }

            for ((key, label) in OverviewDealFilter.closeLabels) {
                val selected = closeBucket.value == key
                // Keep one click handler per bucket across recompositions
                composer.startReplaceGroup(-74501146)
                val keyChanged = composer.changed(key)
                var remembered = composer.rememberedValue()
                // The lambda is rebuilt only for a new key or a still-empty slot.
                if (keyChanged || remembered === Composer.Empty) {
                    remembered = {
                        closeBucket.value = key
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
