/*
 * Packs 24 values into a no-argument function object, so one object can be passed wherever an
 * action callback is expected. Calling invoke hands every captured value to meetingsLambda10. The
 * fields are only stored: the states are shared objects, so changes made through them show up in
 * the caller's states.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The parameter order starts with title here. MeetingsActionLambda8 puts title after scope, so
 * check the order when building either class.
 */
class MeetingsActionLambda10(
    val title: MutableState<String>,
    val isEditing: Boolean,
    val event: MtgEvent,
    val label: String,
    val store: MeetingsStore,
    val key: String,
    val scope: CoroutineScope,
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
     * meetingsLambda10.
     */
    override fun invoke() {
        meetingsLambda10(title, isEditing, event, label, store, key, scope, busy, error, attendees, suggestions, query, location, start, end, allDay, repeat, reminder, color, notes, showPicker, visible, saved, onDone)
    }
}
