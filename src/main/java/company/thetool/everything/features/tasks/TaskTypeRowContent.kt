/*
 * Builds the type field row: a top-start Box holding the closed field with a GlassPicker drawn
 * over it. Tapping the field sets typeOpen to true, dismissing sets it to false, and toggling an
 * option writes that option's id into taskType. TaskTypeGlyphContent is handed the same taskType
 * state, so a pick updates the field's glyph and label.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import company.thetool.everything.features.records.RecordPickerField
import company.thetool.everything.ui.kit.GlassPicker

/** Type field row: the closed field and the picker it opens. */
internal class TaskTypeRowContent(
    private val typeOpen: MutableState<Boolean>,
    private val taskType: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        val `$dirty` = `$changed`
        // With no parameters to compare, only the flags decide: a masked value of 2 with a
        // skipping composer skips the whole row.
        if ((`$dirty` and 3) == 2 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1835348852,
                `$dirty`,
                -1,
                "company.thetool.everything.features.tasks.TaskCreateSheet.<anonymous>.<anonymous>.<anonymous> (TasksSheets.kt:157)",
            )
        }
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            RecordPickerField(
                onClick = { typeOpen.value = true },
                content = rememberComposableLambda(
                    -1333180064,
                    true,
                    TaskTypeGlyphContent(taskType),
                    `$composer`,
                    54
                ),
                `$composer`,
                390,
                2
            )
            // The selected set always holds exactly one id, and onToggle replaces taskType instead
            // of adding to it, so the picker works as a single choice.
            GlassPicker(
                open = typeOpen.value,
                onDismiss = { typeOpen.value = false },
                options = typeOptions(),
                selected = setOf(taskType.value),
                unit = "type",
                onToggle = { taskType.value = it.id },
                `$composer`,
                100859952,
                0,
                32464
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
