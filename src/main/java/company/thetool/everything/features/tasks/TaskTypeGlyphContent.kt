/*
 * Shows the closed type field's face: the glyph for the current taskType value at 20 dp, then the
 * label TaskTypes.info gives for that value, in ink. The row scope passed in is never used.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Closed type field: the glyph + human label of the selected type. */
internal class TaskTypeGlyphContent(
    private val taskType: MutableState<String>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        RecordPickerField: RowScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        val `$dirty` = `$changed`
        // Skips when bit 0x10 is set, bit 0x1 is clear and the composer allows skipping. Unlike
        // the entity face, it never asks whether the row scope changed.
        if ((`$dirty` and 0x11) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1333180064,
                `$dirty`,
                -1,
                "company.thetool.everything.features.tasks.TaskCreateSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TasksSheets.kt:159)",
            )
        }
        // The glyph and the label both read taskType.value during this call, so a new selection
        // recomposes both and keeps them matched.
        TaskTypeGlyph(type = taskType.value, size = 20.dp, modifier = null, `$composer`, 48, 4)
        Text(
            text = TaskTypes.info(taskType.value).label,
            style = Type.sans(16.sp, color = Palette.ink),
            composer = `$composer`,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
