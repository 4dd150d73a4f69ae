package company.thetool.everything.features.inbox

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.adaptive

/** Layout and colour values shared by the inbox screens. */
internal object InboxMetrics {
    val pageInset: Dp = 20.dp
    /**
     * checkboxInset is derived from rowMargin and rowPadding, so changing either also moves the
     * checkbox column (now 4 + 12 + 6 + 10 = 32dp).
     */
    val rowMargin: Dp = 4.dp
    val rowPadding: Dp = 12.dp

    val muted = adaptive(0xF5F4ED, 0x2E2C29)
    val rowLit = adaptive(0xF9F9F5, 0x262422)
    val chipBorder = adaptive(0xF0EEEB, 0x3F3D39)
    val checkboxBorder = adaptive(0xE5E5E5, 0x4A4744)
    val star: Color = Color(0xFFEAB308)

    // Horizontal offset of the checkbox column from the row's left edge.
    val checkboxInset: Dp = rowMargin + rowPadding + 6.dp + 10.dp
}
