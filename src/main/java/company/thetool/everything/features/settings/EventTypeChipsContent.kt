/*
 * Renders pill-shaped chips, one for each string in appsEventTypes, and keeps the caller's
 * MutableState list of selected types in step with taps. Each chip's text weight, colours, fill
 * and border come from whether its string is in that list. Each tap writes a new list back to the
 * state, which recomposes the chips with their new look.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.Type

/** One toggleable chip per known event type; tapping adds or removes it from the selection. */
internal class EventTypeChipsContent(
    private val eventTypes: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke() {
        for (s in appsEventTypes) {
            // This is checked against the state on every composition, so a chip's look and its tap
            // branch both follow the list as it stands now.
            val on = eventTypes.value.contains(s)
            Text(
                s,
                style = Type.sans(
                    12.sp,
                    if (on) FontWeight.Medium else FontWeight.Normal,
                    if (on) Palette.OnInk else Palette.Secondary,
                ),
                modifier = Modifier.height(28.dp).background(
                    color = (if (on) Palette.Ink else Color.Transparent),
                    shape = capsule,
                ).border((1).dp, (if (on) Color.Transparent else Palette.Hairline), capsule).tap(haptic = false) {
                    // tap is called with haptic = false, and the selection haptic is played here
                    // instead.
                    Haptic.selection()
                    // minus and plus return new lists, so the state receives a new value and
                    // recomposes. plus is only reached when the string is absent, so no duplicate
                    // is added. Example: with ["a"], tapping b gives ["a","b"], and tapping a then
                    // gives ["b"].
                    eventTypes.value =
                        if (on) eventTypes.value.minus(s) else eventTypes.value.plus(s)
                }.padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}
