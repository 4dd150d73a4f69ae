/*
 * Shows a tag picker that lists the current tags. Picking an option applies the existing tag to
 * the feed. Creating a tag launches a coroutine that creates it through the inbox service, adds it
 * to the local list if its id is new, and then applies it. If creation fails, the user gets a
 * warning haptic and an error toast instead.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onTagCreate(scope: CoroutineScope, state: FeedState, tagsState: MutableState<List<InboxTag>>, name: String) {
    scope.launch {
        // Any exception thrown during creation becomes null, so it lands in the failure branch
        // instead of propagating.
        val tag = runCatching { InboxService.createTag(name, "#F0EEE6") }.getOrNull()
        if (tag == null) {
            Haptic.warning()
            Toasts.error("Failed to create tag")
        } else {
            // Add the new tag locally unless the list already holds one with the same id.
            if (tagsState.value.none { it.id == tag.id }) {
                tagsState.value = tagsState.value + tag
            }
            // The tag is applied even when one with the same id was already in the list.
            state.applyTag(tag)
        }
    }
}

@Composable
internal fun TagPickerContent(
    state: FeedState,
    scope: CoroutineScope,
    tagOpen: MutableState<Boolean>,
    tags: MutableState<List<InboxTag>>,
) {
    // The selection set is empty, so no tag shows as picked; onPick looks up the option's id in
    // the tags as they are at pick time and does nothing if that tag is gone.
    GlassPicker(
        tagOpen.value,
        remember { { tagOpen.value = false } },
        tags.value.map { tag -> PickerOption(tag.id, tag.name, statusDot(tag.color)) },
        emptySet(),
        label = "tag",
        allowCreate = true,
        onPick = remember(state) {
            { option: PickerOption ->
                tags.value.firstOrNull { it.id == option.id }?.let { state.applyTag(it) }
            }
        },
        onCreate = remember(scope, state) {
            { name: String -> onTagCreate(scope, state, tags, name) }
        },
    )
}
