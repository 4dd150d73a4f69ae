package company.thetool.everything.ui.kit

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color

/**
 * Whether the app paints in dark mode: the [Appearance] setting, where SYSTEM follows the
 * device's night mode. Read as `LocalDark.current` inside composition; recomposes when either
 * changes.
 */
object LocalDark {
    val current: Boolean
        @Composable get() = when (Appearance.current.collectAsState().value) {
            Appearance.LIGHT -> false
            Appearance.DARK -> true
            Appearance.SYSTEM -> isSystemInDarkTheme()
        }
}

/** Lower-case spelling of [LocalDark], used by some screens. */
val localDark: LocalDark get() = LocalDark

/** An [Adaptive] colour from 24-bit light and dark RGB values. */
fun adaptive(light: Long, dark: Long): Adaptive = Adaptive(light, dark)

/** `light.adaptive(dark)`: the same as [adaptive]. */
@JvmName("adaptiveFrom")
fun Long.adaptive(dark: Long): Adaptive = Adaptive(this, dark)

/**
 * The app's colour tokens. Each resolves to its light or dark value through [LocalDark], so they
 * are read from composable code (hoist them out of draw lambdas).
 */
object Palette {
    private val ink_ = adaptive(0x1F1E1C, 0xF4F2EB)
    private val ink2_ = adaptive(0x3D3B37, 0xD9D6CE)
    private val secondary_ = adaptive(0x73716B, 0xA19E96)
    private val tertiary_ = adaptive(0xA3A09A, 0x75726C)
    private val quaternary_ = adaptive(0xC4C1BA, 0x55534E)
    private val hairline_ = adaptive(0xE6E2DD, 0x353230)
    private val oat_ = adaptive(0xF0EEE6, 0x2E2C29)
    private val ground_ = adaptive(0xFAF9F5, 0x1A1917)
    private val bgTopEnd_ = adaptive(0xF5F4ED, 0x1F1D1B)
    private val card_ = adaptive(0xFFFFFF, 0x23211F)
    private val cardBorder_ = adaptive(0xEFECE6, 0x2E2C29)
    private val cardTile_ = adaptive(0xF5F4ED, 0x2A2826)
    private val panel_ = adaptive(0xFFFFFF, 0x262422)
    private val field_ = adaptive(0xF5F4ED, 0x2E2C29)
    private val fill2_ = adaptive(0xEFEDE6, 0x302E2B)
    private val accent_ = adaptive(0x3B6FE8, 0x7AA2FF)
    private val onInk_ = adaptive(0xFFFFFF, 0x1A1917)
    private val danger_ = adaptive(0xDC2626, 0xF87171)
    private val sage_ = adaptive(0x9DBE9F, 0x5EE0A0)
    private val amber_ = adaptive(0xD97706, 0xFBBF24)
    private val blue_ = adaptive(0x2563EB, 0x60A5FA)
    private val coral_ = adaptive(0xE8674F, 0xFF9580)
    private val tabActive_ = adaptive(0xFFFFFF, 0x3A3834)
    private val chipFill_ = adaptive(0xF0EEE6, 0x2E2C29)
    private val chipBorder_ = adaptive(0xE6E2DD, 0x3A3735)
    private val skeleton_ = adaptive(0xEDEAE1, 0x2E2C29)
    private val searchFill_ = adaptive(0xF0EEE6, 0x2A2725)
    private val searchBorder_ = adaptive(0xE6E2DD, 0x353230)
    private val muted_ = adaptive(0xA8A49C, 0x7B7875)
    private val subtle_ = adaptive(0xF5F4ED, 0x262422)
    private val mist_ = adaptive(0xE9E7E1, 0x3A3834)
    private val sidebar_ = adaptive(0xF5F4ED, 0x161412)
    private val rowHover_ = adaptive(0xF3F1EA, 0x2A2826)
    private val pillSelected_ = adaptive(0xE6E3DA, 0x3A3834)
    private val paper_ = adaptive(0xFFFFFF, 0x1F1D1B)

    /** Whether the current composition paints dark. */
    val isDark: Boolean @Composable get() = LocalDark.current
    @JvmName("isDarkNow") @Composable fun isDark(): Boolean = LocalDark.current

    // Text
    val ink: Color @Composable get() = ink_.current()
    val ink2: Color @Composable get() = ink2_.current()
    val secondary: Color @Composable get() = secondary_.current()
    val tertiary: Color @Composable get() = tertiary_.current()
    val quaternary: Color @Composable get() = quaternary_.current()
    val muted: Color @Composable get() = muted_.current()
    val inkSecondary: Color @Composable get() = secondary
    val inkFaint: Color @Composable get() = ink.copy(alpha = 0.3f)
    val faint: Color @Composable get() = ink.copy(alpha = 0.2f)
    val faintest: Color @Composable get() = ink.copy(alpha = 0.08f)
    val ink06: Color @Composable get() = ink.copy(alpha = 0.06f)
    /** Text on an ink (or off-black) fill. */
    val onInk: Color @Composable get() = onInk_.current()
    /** Text on an accent or tinted fill. */
    val onAccent: Color @Composable get() = Color.White
    /** The primary button fill; follows ink, so it flips in dark mode. */
    val offBlack: Color @Composable get() = ink

    // Grounds and surfaces
    val ground: Color @Composable get() = ground_.current()
    val bg: Color @Composable get() = ground
    val canvas: Color @Composable get() = ground
    val bgTopEnd: Color @Composable get() = bgTopEnd_.current()
    val sidebar: Color @Composable get() = sidebar_.current()
    val card: Color @Composable get() = card_.current()
    val surface: Color @Composable get() = card
    val cardSurface: Color @Composable get() = card
    val listCard: Color @Composable get() = card
    val paper: Color @Composable get() = paper_.current()
    val cardTile: Color @Composable get() = cardTile_.current()
    val cardBorder: Color @Composable get() = cardBorder_.current()
    val panel: Color @Composable get() = panel_.current()
    val oat: Color @Composable get() = oat_.current()
    val field: Color @Composable get() = field_.current()
    val fill2: Color @Composable get() = fill2_.current()
    val subtle: Color @Composable get() = subtle_.current()
    val mist: Color @Composable get() = mist_.current()
    val skeleton: Color @Composable get() = skeleton_.current()
    val rowHover: Color @Composable get() = rowHover_.current()

    // Lines
    val hairline: Color @Composable get() = hairline_.current()
    val divider: Color @Composable get() = hairline
    val rule: Color @Composable get() = hairline
    val seam: Color @Composable get() = hairline.copy(alpha = 0.6f)

    // Glass
    val glass: Color @Composable get() = panel.copy(alpha = if (isDark) 0.78f else 0.82f)
    val glassBorder: Color @Composable get() = if (isDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.06f)

    // Controls
    val tabActive: Color @Composable get() = tabActive_.current()
    val pillSelected: Color @Composable get() = pillSelected_.current()
    val chipFill: Color @Composable get() = chipFill_.current()
    val chipBorder: Color @Composable get() = chipBorder_.current()
    val searchFill: Color @Composable get() = searchFill_.current()
    val searchBorder: Color @Composable get() = searchBorder_.current()

    // Hues
    val accent: Color @Composable get() = accent_.current()
    val danger: Color @Composable get() = danger_.current()
    val destructive: Color @Composable get() = danger
    val sage: Color @Composable get() = sage_.current()
    val amber: Color @Composable get() = amber_.current()
    val blue: Color @Composable get() = blue_.current()
    val coral: Color @Composable get() = coral_.current()

    // Capitalised spellings some screens use.
    @get:JvmName("getInkAlias") val Ink: Color @Composable get() = ink
    @get:JvmName("getSecondaryAlias") val Secondary: Color @Composable get() = secondary
    @get:JvmName("getOnInkAlias") val OnInk: Color @Composable get() = onInk
    @get:JvmName("getGroundAlias") val Ground: Color @Composable get() = ground
    @get:JvmName("getPanelAlias") val Panel: Color @Composable get() = panel
    @get:JvmName("getHairlineAlias") val Hairline: Color @Composable get() = hairline
    @get:JvmName("getTabActiveAlias") val TabActive: Color @Composable get() = tabActive
}

/** The mid ink step (the 400 of a grey scale): faint labels and notes. */
val Ink400: Color @Composable get() = Palette.tertiary

/** The oat-family tones, reached as `Color.Oat.sage`. */
val Color.Companion.Oat: Palette get() = Palette

/** Chalk (the pale page-label colour) at 45% opacity. */
val Chalk45: Color = Color(0xFFF4F2EB).copy(alpha = 0.45f)

/** Plain web colours. */
object WebColors {
    val Grey500: Color = Color(0xFF9E9E9E)
}
