/*
 * Builds a card-styled column whose children are oat-coloured capsules spaced 10 dp apart, with
 * the number and lengths of the bars set by widths.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.webCard

/** Skeleton placeholder bars, optionally followed by a field-shaped bar. */
@Composable
fun ColumnScope.ProgressBarsContent(widths: List<Int>, field: Boolean) {
    Column(
        Modifier.fillMaxWidth().webCard(22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each width is read as dp, and the first bar is 15 dp tall while the rest are 13 dp, so
        // widths [120, 80] give a 120×15 dp bar then an 80×13 dp bar.
        widths.forEachIndexed { i, w ->
            Box(
                Modifier.width(w.dp).height(if (i == 0) 15.dp else 13.dp)
                    .clip(capsule).background(Palette.oat),
            )
        }
        // The field bar gets 10 dp of top padding on top of the 10 dp column spacing and uses the
        // oat colour at 70% alpha.
        if (field) Box(
            Modifier.padding(top = 10.dp).fillMaxWidth().height(36.dp)
                .clip(capsule).background(Palette.oat.copy(alpha = 0.7f)),
        )
    }
}
