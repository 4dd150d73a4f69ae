package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import company.thetool.everything.ui.kit.PickerOption
import kotlin.coroutines.cancellation.CancellationException

// State the open conversation card keeps: its thread, the workspace's tags and sequences.

internal fun currentTags(s: MutableState<List<InboxTag>>): List<InboxTag> = s.value
internal fun setCurrentTags(s: MutableState<List<InboxTag>>, v: List<InboxTag>) { s.value = v }
internal fun setSequences(s: MutableState<List<PickerOption>>, v: List<PickerOption>) { s.value = v }

/**
 * Loads the conversation's thread into [thread]. With [showLoading] the old thread is dropped
 * first, so the card shows its loading state; a failure is kept in [failed].
 */
internal suspend fun loadConversation(
    convo: InboxConversation,
    thread: MutableState<InboxThread?>,
    failed: MutableState<String?>,
    showLoading: Boolean,
) {
    if (showLoading) thread.value = null
    failed.value = null
    try {
        thread.value = InboxService.thread(convo)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failed.value = e.message ?: "Couldn't load the conversation"
    }
}

/** Tags the conversation: shown at once, then saved; a failed save puts the conversation back. */
internal fun applyTag(
    convo: InboxConversation,
    tag: InboxTag,
    onChanged: (InboxConversation) -> Unit,
    scope: CoroutineScope,
) {
    val tags = convo.tags ?: emptyList()
    if (tags.any { it.id == tag.id }) return
    onChanged(convo.copy(tags = tags + tag))
    Haptic.success()
    scope.launch {
        try {
            InboxService.applyTag(listOf(convo.conversationRef), tag.id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Toasts.error("Failed to apply tag")
            onChanged(convo)
        }
    }
}
