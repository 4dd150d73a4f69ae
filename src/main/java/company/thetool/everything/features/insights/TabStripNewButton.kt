/*
 * Draws the trailing plus button of the tab strip as a lazy-list item renderer. A tap gives light
 * haptic feedback and then calls onNew, and nothing else happens here.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.tap

// Trailing "+" item of the tab strip that starts creating a new report.
internal class TabStripNewButton(
    private val onNew: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // tap comes after size, so the whole 32 dp box takes the touch, not just the 14 dp icon
        // centered inside it.
        Box(
            Modifier
                .size(32.dp)
                .tap { Haptic.light(); onNew() },
            contentAlignment = Alignment.Center,
        ) {
            IconView(Icon.plus, 14.dp, "New report", Palette.secondary)
        }
    }
}
