/*
 * Builds the Send callback for a step with no channel, picking a draft poster by the step's output
 * kind each time the callback runs.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * The notes-accessory Send callback for a no-channel step; dispatches the draft
 * according to the step's output kind.
 */
internal fun noChannelPaneSend(
    kind: TaskOutputKind,
    scope: CoroutineScope,
    text: MutableState<String?>,
    saving: MutableState<Boolean?>,
    actions: TaskPaneActions,
    item: TaskItem,
    complete: (String) -> Unit,
): () -> Unit =
    {
        when (kind) {
            TaskOutputKind.ADD_NOTE ->
                postNoteAsync(scope, text, saving, actions, item, complete)
            TaskOutputKind.ADD_TO_RECORD ->
                postRecordDraftAsync(scope, text, saving, item, complete)
            // Both chat kinds go to the same chat poster with identical arguments.
            TaskOutputKind.ADD_TO_CHAT, TaskOutputKind.ADD_TO_ALL_CHATS ->
                postChatDraftAsync(scope, text, saving, item, complete)
            TaskOutputKind.ADD_TO_BRIEFING ->
                postBriefingDraftAsync(scope, text, saving, item, complete)
            // Besides the note path, only SMS receives actions, and it is the one path not given
            // the task item.
            TaskOutputKind.SEND_SMS ->
                sendSmsAsync(scope, text, saving, actions, complete)
            // Attachment steps do nothing here, so complete is not called from this callback.
            TaskOutputKind.ATTACHMENT -> Unit
        }
    }
