/*
 * Renders one notification group inside a settings column: an uppercase label, then each event's
 * preference row with an animated detail area below it. The shared states for rows, expanded keys,
 * saving flag and accounts are handed unchanged to PrefRow and EventDetailContent, so their edits
 * recompose this block. An event's detail shows while its scope key is in the expanded set.
 */
package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope

/**
 * One notification group inside a settings section: an uppercase section label, then each
 * event's row followed by its animated detail, shown while the event's key is expanded.
 */
internal class NotifGroupContent(
    private val group: String,
    private val events: List<NotifEvent>,
    private val rows: MutableState<List<NotifPrefRow>>,
    private val expanded: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val accounts: MutableState<Map<String, List<NotifAccount>>>,
) {
    /**
     * The ColumnScope receiver lets the AnimatedVisibility call below resolve to its column
     * overload, so details unfold vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            group.uppercase(),
            style = Type.sans(size = 12.sp, weight = FontWeight.SemiBold, color = Palette.secondary).copy(
                letterSpacing = 0.6.sp,
            ),
            modifier = Modifier.padding(horizontal = 16.dp).padding(top = 14.dp, bottom = 2.dp),
        )
        // Dividers go only between events, never before the first; an empty list leaves just the
        // label.
        events.forEachIndexed { i, event ->
            if (i > 0) SettingsDivider()
            // This scope is built from the event key alone, and its key is the one matched against
            // the expanded set.
            val s = NotifScope(event.key)
            // Depth 0 marks a top-level row, which can expand only when the event has channels to
            // show.
            PrefRow(
                rows, expanded, scope, saving,
                title = event.label, subtitle = event.description,
                s = s, event = event, depth = 0,
                expandable = event.channels.isNotEmpty(),
            )
            AnimatedVisibility(
                visible = s.key in expanded.value,
                enter = expandVertically(Motion.fold()) + fadeIn(),
                exit = shrinkVertically(Motion.fold()) + fadeOut(),
            ) {
                EventDetailContent(event, accounts, rows, expanded, scope, saving)
            }
        }
    }
}
