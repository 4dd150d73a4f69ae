/*
 * Renders, inside a lazy list item, a titled section whose card reads the actions from the store's
 * payload. Each row gets the same store and the same openSwipe state object, which is held outside
 * this class.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette

/**
 * "Needs a nod" — a bordered card listing the brief's actions, one [ActionRow]
 * each, separated by hairlines.
 */
internal class NeedsNodItem(
    private val store: BriefStore,
    private val openSwipe: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        BriefSection(title = "Needs a nod") {
            // The clip and the border use the same shape and radius, so row content is cut at the
            // corners the border draws.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(ContinuousShape(Metrics.webCardRadius))
                    .border(1.dp, Palette.cardBorder, ContinuousShape(Metrics.webCardRadius)),
            ) {
                // A hairline goes only before rows after the first, so three actions give two
                // hairlines; no actions leaves an empty bordered column.
                store.payload.actions.forEachIndexed { i, a ->
                    if (i > 0) Hairline()
                    ActionRow(a, store, openSwipe)
                }
            }
        }
    }
}
