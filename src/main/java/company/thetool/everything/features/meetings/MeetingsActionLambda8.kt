/*
 * Packs 24 values into a no-argument function object that forwards them to meetingsLambda8 when
 * invoked. The states are shared objects, so that function reads and writes the same states the
 * caller holds.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The order here is isEditing, event, label, store, key, scope and then title.
 * MeetingsActionLambda10 puts title first, and mixing up the two orders would pass values to the
 * wrong parameters.
 */
class MeetingsActionLambda8(
    val isEditing: Boolean,
    val event: MtgEvent,
    val label: String,
    val store: MeetingsStore,
    val key: String,
    val scope: CoroutineScope,
    val title: MutableState<String>,
    val busy: MutableState<Boolean>,
    val error: MutableState<String?>,
    val attendees: MutableState<List<MtgInvitee>>,
    val suggestions: MutableState<List<MtgContactSuggestion>>,
    val query: MutableState<String>,
    val location: MutableState<String>,
    val start: MutableState<String>,
    val end: MutableState<String>,
    val allDay: MutableState<Boolean>,
    val repeat: MutableState<String>,
    val reminder: MutableState<Int>,
    val color: MutableState<String>,
    val notes: MutableState<String>,
    val showPicker: MutableState<Boolean>,
    val visible: MutableState<Set<String>>,
    val saved: MutableState<Set<String>>,
    val onDone: () -> Unit,
) : Function0<Unit> {
    /**
     * The arguments follow the constructor order exactly and must match the parameter order of
     * meetingsLambda8.
     */
    override fun invoke() {
        meetingsLambda8(isEditing, event, label, store, key, scope, title, busy, error, attendees, suggestions, query, location, start, end, allDay, repeat, reminder, color, notes, showPicker, visible, saved, onDone)
    }
}
