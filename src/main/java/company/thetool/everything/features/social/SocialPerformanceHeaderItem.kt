/*
 * Renders the header row of the social performance list: a chip showing the current period that
 * opens a single-choice period picker, followed by a platform segmented control. The caller owns
 * all state (periodOpen, period, platform), and this item only reads and writes it. Picking a
 * period updates period and also saves it to app preferences, while the platform choice only goes
 * to its state.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.EverythingApp
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

@Composable
internal fun LazyItemScope.HeaderItem(
    periodLabel: String,
    periodOpen: MutableState<Boolean>,
    period: MutableIntState,
    platform: MutableState<String>,
    periods: List<Pair<Int, String>>,
) {
    Row(
        Modifier.padding(horizontal = Metrics.gutter),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The Box holds both the chip and GlassPicker in one top-start-aligned container.
        Box(Modifier, contentAlignment = Alignment.TopStart) {
            // Tapping the chip only sets periodOpen to true, and the picker's onDismiss sets it
            // back to false, so open or closed lives wholly in the caller's state.
            Row(
                Modifier.height(32.dp).clip(capsule).background(Palette.field).tap { periodOpen.value = true }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(periodLabel, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
                IconView(Icon.chevronDown, 11.dp, tint = Palette.ink.copy(alpha = 0.5f))
            }
            // Each option id is the period's number as a string, and selected holds the current
            // period in the same form, so (7, "7 days") gives id "7". onSelect parses the id back,
            // uses 30 when it is not an integer, and saves the result under
            // social.performance.period.
            GlassPicker(
                open = periodOpen.value,
                onDismiss = { periodOpen.value = false },
                options = periods.map { (d, l) -> PickerOption(d.toString(), l) },
                selected = setOf(period.intValue.toString()),
                multi = false,
                groupLabel = "period",
                onSelect = { opt ->
                    period.intValue = opt.id.toIntOrNull() ?: 30
                    EverythingApp.prefs.edit().putInt("social.performance.period", period.intValue).apply()
                },
            )
        }
        // Platform ids are all, linkedin and x, and the choice is written back to platform but,
        // unlike period, is not saved here.
        Segmented(
            listOf("all" to "All", "linkedin" to "LinkedIn", "x" to "X"),
            platform.value,
            { platform.value = it },
        )
    }
}
