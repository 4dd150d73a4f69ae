/*
 * Finds contact suggestions for the attendee search, leaving out contacts whose email is empty or
 * already among the attendees, whatever its letter case.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.delay

internal suspend fun runContactSearch(query: MutableState<String>, suggestions: MutableState<List<MtgContactSuggestion>>, attendees: MutableState<List<MtgInvitee>>) {
    val q = query.value.trim()
    if (q.length == 0) {
        suggestions.value = emptyList()
        return
    }
    // The delay can be cancelled, so if the calling coroutine is cancelled during these 150 ms the
    // service is never queried.
    delay(150L)
    val have = attendees.value.map { it.email.lowercase(Locale.ROOT) }.toSet()
    suggestions.value = MeetingsService.searchContacts(q).filter { suggestion ->
        suggestion.email.length > 0 && !have.contains(suggestion.email.lowercase(Locale.ROOT))
    }
}
