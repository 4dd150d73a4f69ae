package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

/** Fetches tags into state, keeping the current tags on failure. */
internal suspend fun fetchTags(tagsState: MutableState<List<InboxTag>>) {
    // A thrown error rewrites the existing list instead of clearing it.
    val fetched = runCatching { InboxService.tags() }
    return setCurrentTags(tagsState, fetched.getOrElse { currentTags(tagsState) })
}
