/*
 * Scrolls the vertical grid so the start of the open event, or else the start of the draft, sits
 * near the top. All-day events are skipped, and nothing scrolls when neither start exists.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import java.time.Instant

private suspend fun scrollToStartTime(
    store: MeetingsStore,
    draft: Pair<Instant, Instant>?,
    density: Density,
    vScroll: ScrollState,
    viewH: Float,
    slot: Dp
) {
    val evStart = store.openEvent?.takeIf { !isAllDay(it) }?.let { getStartInstant(it) }
    val start = evStart ?: draft?.first ?: return
    // One slot is one hour, so a 60 px slot at 9 o'clock in a 1000 px view gives 540 - 150 = 390
    // px.
    val hourPx = density.run { slot.toPx() }
    // Leave the start time a little below the top edge of the viewport.
    val offset = (MtgDate.hourOf(start) * hourPx - viewH * 0.15).toInt().coerceAtLeast(0)
    vScroll.animateScrollTo(offset)
}
