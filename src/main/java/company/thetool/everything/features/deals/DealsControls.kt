/*
 * Renders a control bar that reads and writes a DealsStore: a search field bound both ways to
 * store.search, and a capsule-shaped segmented picker with one chip per DealMetric entry. The chip
 * equal to store.metric gets a filled background and full-opacity text. Tapping a chip gives
 * haptic feedback and then hands the metric to store.chooseMetric. Callbacks are remembered
 * against the store, and the metric for chips, so recomposition reuses them.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

// Lays out the deal search field and the row of metric chips.
@Composable
fun DealsControls(store: DealsStore, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = Metrics.gutter),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field all width left after the chip group, which is sized to its
        // content.
        SearchField(
            value = store.search,
            onValueChange = remember(store) { { s: String -> store.search = s } },
            placeholder = "Search deals...",
            modifier = Modifier.weight(1f),
            fieldHeight = 38.dp,
        )
        Row(
            modifier = Modifier
                .clip(capsule)
                .background(Palette.tabActive)
                .border(1.dp, Palette.chipBorder, capsule)
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips follow enum declaration order, so adding a DealMetric constant adds a chip
            // with its raw name as the label.
            DealMetric.entries.forEach { metric ->
                val selected = store.metric == metric
                Box(
                    modifier = Modifier
                        .height(28.dp)
                        .clip(capsule)
                        .background(if (selected) Palette.searchFill else Color.Transparent)
                        .tap(onTap = remember(store, metric) {
                            {
                                // Runs on every tap, including on the already selected chip,
                                // before the store is updated.
                                Haptic.selection()
                                store.chooseMetric(metric)
                            }
                        })
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Unselected labels use ink at 0.5 alpha, selected ones full ink.
                    Text(
                        text = metric.name,
                        style = Type.sans(
                            11.sp,
                            FontWeight.SemiBold,
                            if (selected) Palette.ink else Palette.ink.copy(alpha = 0.5f),
                        ).copy(letterSpacing = 0.8.sp),
                    )
                }
            }
        }
    }
}
