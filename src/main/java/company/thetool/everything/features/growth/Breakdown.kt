/*
 * Renders a growth-screen card of per-row click counts, plus a helper that opens a tracked link's
 * destination. Breakdown reads its rows from stats and finds the largest click count to scale
 * every bar. It then emits one GrowthBarRow per row, or emptyText when there are no rows. Bar
 * lengths are relative to the biggest row, while percentages are relative to the caller's total.
 */
package company.thetool.everything.features.growth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.webCard

/** Opens a tracked link's destination. */
internal fun openLinkFromHeader(context: Context, item: LinkItem) =
    openUrl(context, item.destination)

// ---------------------------------------------------------------------------
// Breakdown — a titled card of click bars, each scaled to the largest count.
// ---------------------------------------------------------------------------

@Composable
internal fun Breakdown(
    title: String,
    stats: SJ,
    total: Int,
    useKeyLabels: Boolean = false,
    emptyText: String = "Nothing yet.",
) {
    val items = stats.array
    // Rows without clicks count as 0, and the 1.0 floor keeps the division finite when rows are
    // empty or all zero; for example, clicks 3 and 6 give max 6, so fractions 0.5 and 1.0.
    val max = items.maxOfOrNull { it["clicks"].double ?: 0.0 }?.coerceAtLeast(1.0) ?: 1.0
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GrowthSectionTitle(title)
        Column(
            modifier = Modifier.webCard(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (items.isEmpty()) {
                Text(emptyText, style = Type.sans(13.sp, color = Palette.secondary))
            } else {
                items.forEach { row ->
                    val clicks = row["clicks"].double ?: 0.0
                    // With useKeyLabels the label comes from the row's key via sourceLabel. The
                    // percentage divides by total, not max: 6 clicks of total 8 shows 75%, and a
                    // total of zero or less shows no percentage.
                    GrowthBarRow(
                        label = if (useKeyLabels) LinkItem.sourceLabel(row["key"].text) else row["label"].str,
                        count = clicks,
                        trailing = if (total > 0) "${Math.round(clicks / total * 100)}%" else null,
                        fraction = clicks / max,
                        color = Palette.accent.copy(alpha = 0.55f),
                    )
                }
            }
        }
    }
}
