package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

// On failure the current tags are kept.
internal suspend fun loadTags(
    tags: MutableState<List<InboxTag>>,
    tagOpen: MutableState<Boolean>,
) {
    // If the request throws, the existing list is kept.
    tags.value = runCatching { InboxService.tags() }.getOrDefault(tags.value)
    // Opens even when loading failed.
    tagOpen.value = true
}
