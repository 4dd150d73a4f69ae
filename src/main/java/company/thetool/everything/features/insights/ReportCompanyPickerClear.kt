/*
 * Renders the Clear filter row of a lazy company picker list; tapping it plays a selection haptic,
 * passes null to onPick to drop the company filter, then calls onDismiss.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** @sig (LazyItemScope) -> Unit */
internal class ReportCompanyPickerClear(private val onPick: (String?) -> Unit, private val onDismiss: () -> Unit) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        
        
    // tap is applied before padding, so the 12dp vertical padding lies inside the tappable area.
    Text(
        text = "Clear filter",
        modifier = Modifier.fillMaxWidth().tap(onTap = {
            Haptic.selection()
            onPick(null)
            onDismiss()
        }).padding(vertical = 12.dp),
        style = Type.sans(16.sp, color = Palette.secondary),
    )
    }
}
