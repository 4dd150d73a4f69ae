/*
 * Renders the recordings toolbar as a lazy-list item. Four text filters and a gallery toggle are
 * tied to mutable states that the caller supplies. Each control reads its value through a getter
 * helper and writes back by passing the same state to the matching setter.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.EverythingApp

internal class RecordingsToolbarItem(
    private val search: MutableState<String>,
    private val source: MutableState<String>,
    private val date: MutableState<String>,
    private val auto: MutableState<String>,
    private val gallery: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Toggling the layout updates the state first, then stores the same value in prefs under a
        // fixed key. apply() writes it asynchronously.
        RecordingsToolbar(
            search = searchText(search),
            onSearch = { setSearchText(search, it) },
            source = sourceText(source),
            onSource = { setSourceText(source, it) },
            date = dateText(date),
            onDate = { setDateText(date, it) },
            auto = autoText(auto),
            onAuto = { setAutoText(auto, it) },
            isGallery = isGallery(gallery),
            onToggleGallery = {
                setGallery(gallery, it)
                // Persist the chosen layout so it survives restarts
                EverythingApp.prefs.edit().putBoolean("meeting-recordings-gallery", it).apply()
            },
        )
    }
}
