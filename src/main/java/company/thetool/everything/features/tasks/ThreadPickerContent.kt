/*
 * Builds the mail-thread chooser in the same pattern as the assignee one: a field labelled by
 * ThreadSubjectContent beside a searchable picker, all driven by caller-owned state. The picker's
 * options are rebuilt from threads.value on every composition, so reloading the list changes what
 * can be picked, and a selection writes the chosen id into threadId.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import company.thetool.everything.features.records.RecordPickerField
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption

/**
 * The mail-thread selector + its [GlassPicker]: the field shows the
 * selected thread's subject (resolved against the loaded thread list) or a
 * placeholder, and tapping it opens the picker.
 */
internal class ThreadPickerContent(
    private val threadOpen: MutableState<Boolean>,
    private val threads: MutableState<List<TasksService.ThreadOption>>,
    private val threadId: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(contentAlignment = Alignment.TopStart) {
            RecordPickerField(
                onClick = { threadOpen.value = true },
                label = ThreadSubjectContent(threads, threadId),
            )
            // Each thread becomes an option whose label is its subject run through taskPlain, with
            // "(no subject)" when that result is empty, its plain snippet as subtitle and a mail
            // icon.
            GlassPicker(
                open = threadOpen.value,
                onDismiss = { threadOpen.value = false },
                options = threads.value.map { thread ->
                    PickerOption(
                        id = thread.id,
                        label = taskPlain(thread.subject).ifEmpty { "(no subject)" },
                        subtitle = taskPlain(thread.snippet),
                        icon = Icon.mail,
                    )
                },
                selectedIds = setOf(threadId.value ?: ""),
                title = "thread",
                searchable = true,
                onSelect = { threadId.value = it.id },
            )
        }
    }
}
