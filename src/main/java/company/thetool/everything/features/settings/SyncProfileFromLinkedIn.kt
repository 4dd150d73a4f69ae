package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/** Runs the LinkedIn sync and flags [syncing] while it is in progress. */
suspend fun syncProfileFromLinkedIn(syncing: MutableState<Boolean>) {
        // Set before the sync starts so the flag stays true throughout it.
        syncing.value = true
        syncFromLinkedIn()
        syncing.value = false
}
