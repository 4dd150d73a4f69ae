package company.thetool.everything.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A colour with a light and a dark value. It packs the light RGB in the high
 * 32 bits and the dark RGB in the low 32, so an adaptive colour costs one
 * `Long`; [current] then resolves against [LocalDark].
 */
@JvmInline
value class Adaptive(private val pair: Long) {

    /**
     * Masking dark stops a negative value sign-extending over the light half; e.g. 0xA6BFD0,
     * 0x7AC8F0 packs to 0x00A6BFD0_007AC8F0.
     */
    constructor(light: Long, dark: Long) : this((light shl 32) or (dark and 0xFFFFFFFFL))

    val light: Color get() = rgb((pair ushr 32).toInt())
    val dark: Color get() = rgb(pair.toInt())

    /** The colour for the current (composition-scoped) light/dark mode. */
    @Composable fun current(): Color = if (LocalDark.current) dark else light
    /** [current] as a property. */
    val current: Color @Composable get() = current()
    /** The colour for an explicit mode — for non-composable call sites. */
    fun of(dark: Boolean): Color = if (dark) this.dark else light

    /**
     * Keeps the low 24 bits and forces full alpha, so any stored alpha is ignored.
     */
    private fun rgb(v: Int): Color = Color((v and 0xFFFFFF) or 0xFF000000.toInt())

    companion object {
        /** The colour of [a] for the current mode. */
        @Composable fun current(a: Adaptive): Color = a.current()
    }
}
