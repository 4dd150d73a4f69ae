/*
 * Draws a filter chip for each stage value in present and lets the user toggle stages in and out
 * of the stageSel set. For every value it looks up a matching entry in model.stageOptions for a
 * display label and colour. Without a match it falls back to InsightFormat.words of the raw value
 * and to gray. The remembered click lambda assigns a new set with the value added or removed,
 * which recomposes the row.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class OverviewDealsStageChips(
    private val present: List<String>,
    private val model: OverviewModel,
    private val stageSel: MutableState<Set<String>>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Redrawing is skipped when the low two bits of changed equal 2 and the composer may skip.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1506073829,
                    changed,
                    -1,
                    "company.thetool.everything.features.insights.OverviewDealsCard.<anonymous>.<anonymous>.<anonymous> (OverviewCards.kt:274)",
                )
            }

            for (s in present) {
                // Only the first option whose "value" text equals s is used; with no match, both
                // the label and the colour fall back.
                val opt = model.stageOptions.firstOrNull { it["value"].text == s }
                val lbl = opt?.get("label")?.text ?: InsightFormat.words(s)
                // Keep one click handler per stage across recompositions
                composer.startReplaceGroup(-74521625)
                val keyChanged = composer.changed(s)
                var remembered = composer.rememberedValue()
                if (keyChanged || remembered === Composer.Empty) {
                    remembered = {
                        stageSel.value =
                            if (stageSel.value.contains(s)) {
                                stageSel.value - s
                            } else {
                                stageSel.value + s
                            }
                    }
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                val onClick = remembered as () -> Unit
                composer.endReplaceGroup()
                FilterChip(
                    lbl,
                    stageSel.value.contains(s),
                    opt?.get("color")?.text ?: "gray",
                    null,
                    onClick,
                    composer,
                    0,
                    8,
                )
            }

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
