/*
 * Thin readers and writers over Compose MutableState values and MtgEvent fields, so callers can
 * read or set one state by a plain name; each reads or assigns a single value and keeps no state
 * of its own.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDateTime

// Small readers and writers that the meetings fragments call by these names.

fun isAllDay(ev: MtgEvent): Boolean = ev.isAllDay
fun getStartInstant(ev: MtgEvent): Instant? = ev.startInstant

/** The instant as a wall-clock time in the meetings zone. */
fun Instant.local(): LocalDateTime = MtgDate.local(this).toLocalDateTime()

/**
 * Only an explicit true counts; null and false both read as not full.
 */
val MutableState<Boolean?>.mtgComposerFull: Boolean get() = value == true
fun MutableState<Boolean?>.setMtgComposerSubmitting(v: Boolean) { value = v }
val MutableState<Int?>.mtgComposerReminder: Int? get() = value
/**
 * An unset value reads as "busy"; the next line does the same with "default".
 */
val MutableState<String?>.mtgComposerShowAs: String get() = value ?: "busy"
val MutableState<String?>.mtgComposerVisibility: String get() = value ?: "default"

fun setTypedEmail(state: MutableState<String>, value: String) { state.value = value }
/**
 * Both setters hand off to setContactSuggestions66 and setInvitees13 as they stand, adding nothing
 * of their own.
 */
fun setSuggestions(state: MutableState<List<MtgContactSuggestion>>, value: List<MtgContactSuggestion>) = setContactSuggestions66(state, value)
fun setInvitees(state: MutableState<List<MtgInvitee>>, value: List<MtgInvitee>) = setInvitees13(state, value)
fun isSaving(state: MutableState<Boolean>): Boolean = state.value
fun setAccount(state: MutableState<String>, value: String) { state.value = value }
fun setIndex(state: MutableState<Int>, value: Int) { state.value = value }
fun setInput(state: MutableState<String>, value: String) { state.value = value }
fun setLocation(state: MutableState<String>, value: String) { state.value = value }
