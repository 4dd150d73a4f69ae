/*
 * Draws one filter chip per owner record and lets the user toggle any number of owners in and out
 * of the ownerSel set of ids. Each record gives an id from its "id" field and a label from
 * "full_name". A chip shows as selected while its id is in the set. Its remembered click lambda
 * assigns a new set with the id added or removed, which recomposes the row.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class OverviewDealsOwnerChips(
    private val owners: List<J>,
    private val ownerSel: MutableState<Set<String>>,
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
                    -544129842,
                    changed,
                    -1,
                    "company.thetool.everything.features.insights.OverviewDealsCard.<anonymous>.<anonymous>.<anonymous> (OverviewCards.kt:282)",
                )
            }

            for (o in owners) {
                val id = o["id"].str
                // A record whose full_name has no text is labelled "Unassigned".
                val nm = o["full_name"].text ?: "Unassigned"
                // Keep one click handler per owner across recompositions
                composer.startReplaceGroup(-74508618)
                val keyChanged = composer.changed(id)
                var remembered = composer.rememberedValue()
                if (keyChanged || remembered === Composer.Empty) {
                    remembered = {
                        ownerSel.value =
                            if (ownerSel.value.contains(id)) {
                                ownerSel.value - id
                            } else {
                                ownerSel.value + id
                            }
                    }
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                val onClick = remembered as () -> Unit
                composer.endReplaceGroup()
                FilterChip(
                    nm,
                    ownerSel.value.contains(id),
                    null,
                    o,
                    onClick,
                    composer,
                    0,
                    4,
                )
            }

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
