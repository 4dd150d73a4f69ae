package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState

/** Reloads the meeting types after a delete. */
internal suspend fun reloadAfterDelete(
    links: MutableState<List<MtgBookingLink>?>,
    error: MutableState<String?>,
) {
    // Delegates to load with the same states; nothing is removed from links here.
    load(links, error)
}
