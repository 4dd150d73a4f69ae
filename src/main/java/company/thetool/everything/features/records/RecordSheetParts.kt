/*
 * Shared layout pieces for record pages and sheets: a scrolling underlined tab strip, a padded
 * scrolling column for sheet fields, and a filled segmented switch. The tabs and segments take
 * key-to-label pairs and mark the entry whose key equals the selected key. None of them holds the
 * selection: the caller keeps it and updates it from onSelect.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** A record page's tab strip: [tabs] are key to label; the [selected] key is underlined. */
@Composable
fun RecordTabBar(tabs: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // The strip scrolls sideways, so extra tabs overflow instead of shrinking their labels.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            tabs.forEach { (key, label) ->
                val on = key == selected
                // IntrinsicSize.Max makes each tab exactly as wide as its label, so the
                // fillMaxWidth underline below matches the text.
                Column(Modifier.width(IntrinsicSize.Max).tap { onSelect(key) }, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        label,
                        style = Type.sans(15.sp, if (on) FontWeight.SemiBold else FontWeight.Medium, if (on) Palette.ink else Palette.secondary),
                        modifier = Modifier.padding(vertical = 8.dp),
                        maxLines = 1,
                    )
                    // An unselected tab gets a transparent bar of the same 2dp height, so the
                    // labels do not shift when the selection moves.
                    Box(Modifier.fillMaxWidth().height(2.dp).background(if (on) Palette.ink else Palette.ink.copy(alpha = 0f)))
                }
            }
        }
        // A faint full-width rule under the whole strip, drawn outside the scrolling row so it
        // does not scroll with the tabs.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.ink.copy(alpha = 0.08f)))
    }
}

/** A records sheet's scrolling body under its header: the fields stacked with even spacing. */
@Composable
fun RecordSheetBody(content: @Composable ColumnScope.() -> Unit) {
    // The padding comes after verticalScroll, so it sits inside the scrolled content and the 24dp
    // bottom space scrolls with the last field.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/** A segmented switch over [items] (key to label); the [selected] key is filled. */
@Composable
fun RecordSegmented(items: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) =
    Segmented(items.map { SegmentItem(it.first, it.second) }, selected, onSelect, fill = true)
