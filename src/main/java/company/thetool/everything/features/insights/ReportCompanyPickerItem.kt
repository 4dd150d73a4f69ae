/*
 * Draws one company row of a lazy picker list, taking the company from items at the given index.
 * The row shows a logo and a name. A tap runs ReportCompanyPickerOnPick, built from onPick, that
 * company and onDismiss. A check marks the row whose "id" text equals selected.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// One row of the company picker: logo and name. Tapping picks the company
// and dismisses the picker; the selected company shows a trailing check.
internal class ReportCompanyPickerItem(
    private val items: List<J>,
    private val onPick: (String?) -> Unit,
    private val onDismiss: () -> Unit,
    private val selected: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val co = items[index]
        // tap comes before padding in the chain, so the whole padded row responds to taps. A
        // pressScale of 1f is passed to tap.
        Row(
            Modifier.fillMaxWidth()
                .tap(pressScale = 1f, run = ReportCompanyPickerOnPick(onPick, co, onDismiss))
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InsightCompanyLogo(co[("name")].text, co[("domain")].text, co[("logo_url")].text, size = 24.dp)
            // weight(1f) gives the name the remaining width, which pushes the check to the row's
            // end.
            Text(co[("name")].str, style = Type.sans(16.sp, color = Palette.ink), modifier = Modifier.weight(1f))
            // The check appears only on an exact match of the id text.
            if (selected == co[("id")].text) IconView(Icon.check, size = 14.dp)
        }
    }
}
