package company.thetool.everything.features.tasks

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

/**
 * Trailing item of one section. It writes endFrames under the section id, so each section has
 * exactly one end target.
 */
internal class SectionEndSpacer(
    private val group: TaskSection,
    private val endFrames: SnapshotStateMap<String, Rect>,
    private val dropSlot: MutableState<Slot?>,
    private val drag: MutableState<ListDrag?>,
) {
    /** End-of-section drop target: records its bounds in root for drop hit-testing, shows the
     *  drop line while the section end is the current drop slot, and is 6dp tall without a drag
     *  and 26dp while a drag is active. */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier.fillMaxWidth().onGloballyPositioned { endFrames[group.id] = it.boundsInRoot() }
        ) {
            // A Slot with a null task id stands for the end of this section rather than a row.
            AnimatedVisibility(
                visible = dropSlot.value == Slot(group.id, null) && drag.value != null,
                enter = fadeIn(tween(240)),
                exit = fadeOut(tween(240)),
            ) { DropLine() }
            // The height reads drag.value, so the spacer resizes whenever a drag starts or ends.
            Spacer(Modifier.height(if (drag.value == null) 6.dp else 26.dp))
        }
    }
}
