package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

// On failure the current statuses are kept.
internal suspend fun loadStatuses(
    statuses: MutableState<List<InboxStatus>>,
    statusOpen: MutableState<Boolean>,
) {
    // If the request throws, the existing list is kept.
    statuses.value = runCatching { InboxService.statuses() }.getOrDefault(statuses.value)
    // Opens even when loading failed.
    statusOpen.value = true
}
