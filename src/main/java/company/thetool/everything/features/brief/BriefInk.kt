/*
 * Holds the brief's ink colours: a fixed Adaptive pair, plus muted2, which is derived from
 * Palette.ink at 75% alpha.
 */
package company.thetool.everything.features.brief

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.adaptive

object BriefInk {
        val muted: Adaptive = adaptive(0xF5F4ED, 0x2E2C29)

        /**
         * Can only be read inside a composable, because each read copies the current Palette.ink.
         */
        val muted2: Color
                @Composable get() = Palette.ink.copy(alpha = 0.75f)
}
