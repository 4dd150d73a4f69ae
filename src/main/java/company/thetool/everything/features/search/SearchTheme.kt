/*
 * Holds the search view's colors as adaptive light and dark pairs, plus text-style functions built
 * on them. The styles are Composable because muted is resolved through Adaptive.current during
 * composition, while title and input take Palette.ink directly.
 */
package company.thetool.everything.features.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.adaptive

/** Adaptive (light, dark) colors and text styles for the search view. */
object SearchTheme {
    val surface = adaptive(0xFFFFFF, 0x23211F)
    /**
     * Pairs are light first, then dark; well and border share a dark value, as do muted and
     * pillIdle.
     */
    val well = adaptive(0xF5F4ED, 0x353230)
    val muted = adaptive(0x6D6A67, 0x74716F)
    val border = adaptive(0xE6E2DD, 0x353230)
    val pillIdle = adaptive(0x8F8F8F, 0x74716F)
    val kbd = adaptive(0xFFFFFF, 0x161412)

    @Composable fun title(): TextStyle = Type.sans(14.sp, color = Palette.ink)
    /**
     * line, heading and date all use muted and differ only in size and weight: 12 sp, 12 sp
     * medium, and 10 sp.
     */
    @Composable fun line(): TextStyle = Type.sans(12.sp, color = Adaptive.current(muted))
    @Composable fun heading(): TextStyle = Type.sans(12.sp, FontWeight.Medium, color = Adaptive.current(muted))
    @Composable fun input(): TextStyle = Type.sans(13.sp, color = Palette.ink)
    @Composable fun date(): TextStyle = Type.sans(10.sp, color = Adaptive.current(muted))
}
