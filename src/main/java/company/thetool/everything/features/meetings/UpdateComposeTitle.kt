/*
 * Copies the current title into the store's compose draft, but only while the store still holds a
 * draft with the same id.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState

internal fun updateComposeTitle(store: MeetingsStore, compose: MeetingsStore.Compose, title: MutableState<String>) {
    if (store.compose?.id == compose.id) {
        store.compose = store.compose?.copy(title = title.value)
    }
}
