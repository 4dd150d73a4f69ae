/*
 * Draws the entity field's face inside a row: the selected record's face and name, or a
 * "Select..." prompt in the secondary color when the shared entity state is null. Reading
 * entity.value during invoke ties this content to the selection, so changing it recomposes the
 * face. Change flags from the caller decide whether the body can be skipped.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** The entity field face: the record glyph + name, or a placeholder. */
internal class EntityRecordContent(
    private val entity: MutableState<TasksService.RecordOption?>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        RecordPickerField: RowScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$dirty` = `$changed`
        // When bits 0x6 are clear, the caller has not said whether the row scope changed, so the
        // composer is asked; 4 marks it changed and 2 unchanged.
        if ((`$dirty` and 0x6) == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(RecordPickerField)) 4 else 2
        }
        // Skips only when the masked flags equal 18 and the composer allows skipping. For example,
        // changed 0 with an unchanged scope gives dirty 2, which masks to 2, so the body still
        // runs.
        if ((`$dirty` and 0x13) == 18 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1417024871,
                `$dirty`,
                -1,
                "company.thetool.everything.features.tasks.TaskCreateSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TasksSheets.kt:184)",
            )
        }
        val selectedEntity = entity.value
        if (selectedEntity != null) {
            // Each branch opens its own group key, so switching between a selection and the
            // placeholder replaces the group instead of reusing the other branch's slots.
            `$composer`.startReplaceGroup(-1405899569)
            TaskRecordFace(
                entity = selectedEntity,
                size = 22.dp,
                `$composer`,
                48
            )
            Text(
                text = selectedEntity.name,
                modifier = with(RecordPickerField) {
                    // A weight of 1 without fill lets a long name shrink into the space left after
                    // the face, where the ellipsis cuts it off.
                    Modifier
                        .weight(1f, false)
                },
                overflow = TextOverflow.Companion.Ellipsis,
                maxLines = 1,
                style = Type.sans(16.sp, color = Palette.ink),
                composer = `$composer`,
            )
            `$composer`.endReplaceGroup()
        } else {
            `$composer`.startReplaceGroup(-2123553197)
            Text(
                text = "Select...",
                style = Type.sans(16.sp, color = Palette.secondary),
                composer = `$composer`,
            )
            `$composer`.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
