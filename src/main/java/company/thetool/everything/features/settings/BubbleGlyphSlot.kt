/*
 * Acts as a composable lambda that renders BubbleGlyph for the icon at 15 dp.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Palette

internal class BubbleGlyphSlot(private val icon: BubbleIcon, private val active: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Ink tint when active, secondary tint otherwise.
        BubbleGlyph(icon, 15.dp, if (active) Palette.ink else Palette.secondary)
    }
}
