/*
 * Draws one tab of the report tab strip as a lazy-list item renderer. The index picks an entry
 * from items, and its first value is compared with model.tab to choose the selected look. Tapping
 * a tab gives selection haptic feedback and passes the tab id to model.select. Every item must be
 * a String pair, or the cast throws.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/**
 * items is indexed directly, so each index passed in must lie within its bounds.
 */
class TabStripItemContent(
    private val items: List<Any?>,
    private val model: ReportsModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Each item is a (tab id, label) pair.
        val (key, label) = @Suppress("UNCHECKED_CAST") (items[index] as Pair<String, String>)
        // For example, if model.tab equals the pair's first value, the capsule gets
        // Palette.tabActive and the label is Medium weight in full ink. Otherwise the capsule is
        // transparent and the label is Normal weight in ink at half alpha.
        val selected = model.tab == key
        Box(
            Modifier
                .height(36.dp)
                .clip(capsule)
                .background(if (selected) Palette.tabActive else Color.Transparent)
                .tap {
                    // Feedback fires before model.select on every tap, including a tap on the tab
                    // that is already selected.
                    Haptic.selection()
                    model.select(key)
                }
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                maxLines = 1,
                style = Type.sans(
                    16.sp,
                    if (selected) FontWeight.Medium else FontWeight.Normal,
                    if (selected) Palette.ink else Palette.ink.copy(alpha = 0.5f),
                ),
            )
        }
    }
}
