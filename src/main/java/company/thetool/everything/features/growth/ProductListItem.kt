/*
 * Draws one product card in a lazy list from the item at the given index in items. Tapping the
 * card writes that item into selectedProduct and clears editingFeature; both states are passed in
 * by the caller and shared with it. The card shows the name, an optional description capped at
 * three lines with an ellipsis, and counts of linked personas and segments.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

class ProductListItem(
    private val items: List<SJ>,
    private val selectedProduct: MutableState<SJ?>,
    private val editingFeature: MutableState<SJ?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index is outside items, so the lazy list must pass indices from 0 until
        // items.size.
        val sj = items[index]
        Column(
            Modifier
                .padding(horizontal = Metrics.gutter)
                .fillMaxWidth()
                .background(Palette.card, ContinuousShape(16.dp))
                .tap { selectedProduct.value = sj; editingFeature.value = null }
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(sj["name"].str, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
            // The description block is skipped entirely when .text yields null.
            sj["what_it_does"].text?.let {
                Text(
                    it,
                    style = Type.sans(
                        13.sp,
                        color = Palette.ink.copy(alpha = 0.6f)
                    ),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Counts come from the array sizes; for example, 1 persona id and 3 segment ids render
            // "1 persona" and "3 segments".
            val personas = sj["persona_ids"].array.size
            val segments = sj["company_segment_ids"].array.size
            // The row is omitted when both counts are zero, and each label appears only when its
            // own count is positive.
            if (personas > 0 || segments > 0) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                if (personas > 0) Text("$personas ${if (personas == 1) "persona" else "personas"}", style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.5f)))
                if (segments > 0) Text("$segments ${if (segments == 1) "segment" else "segments"}", style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.5f)))
            }
        }
    }
}
