/*
 * Draws a two-option pill switch tied to the store's showAllEvents flag. Tapping an option writes
 * its value to the store, and redrawing from the new flag moves the light pill to that option.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

// The day toggle: a capsule row with one option per choice for showing
// all events or work events only.
@Composable internal fun DayToggle(store: BriefStore) {
  // Padding comes after the background, so a 4dp rim of the muted track shows around the options.
  Row(
    Modifier.clip(capsule).background(Adaptive.current(BriefInk.muted)).padding(4.dp),
  ) {
    // False comes first, so work-only sits left and everything right; since the flag is a Boolean,
    // exactly one option is active.
    listOf(false, true).forEach { all ->
      val active = store.showAllEvents == all
      // The spoken label for the everything option carries the hidden count, for example
      // "Everything, including 3 personal".
      Box(
        Modifier.width(34.dp).height(22.dp).clip(capsule)
          .background(if (active) Palette.ground else Color.Transparent)
          .tap {
            // Tapping the active option still gives haptic feedback and re-sets the same value.
            Haptic.selection(); store.showAllEvents = all
          }
          .semanticsLabel(if (all) "Everything, including ${store.hiddenEventCount} personal" else "Work only"),
        contentAlignment = Alignment.Center,
      ) {
        // Heart for the everything view, workspace mark for work only.
        if (all) IconView(Icon.heart, 14.dp, tint = if (active) Palette.ink else Palette.ink.copy(alpha = 0.5f))
        else WorkspaceMark(14.dp)
      }
    }
  }
}
