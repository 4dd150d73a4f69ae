/*
 * Delegates straight to load, passing the caller's recordings and loading state unchanged.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/** Reloads the recordings list. */
internal suspend fun reloadRecordings(recordings: MutableState<List<SettingsJson>>, loading: MutableState<Boolean>) {
    load(recordings, loading)
}
