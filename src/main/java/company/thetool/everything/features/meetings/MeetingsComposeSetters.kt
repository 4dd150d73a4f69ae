/*
 * Produces new values for a meeting's editing state without mutating anything in place. The
 * location helpers copy the given MtgLocation with one or two fields changed and hand the copy to
 * the caller's onChange callback, which decides where it is stored. The setters assign directly to
 * a Compose MutableState, so any composable reading that state sees the new value. No state is
 * shared between functions, and none needs a particular call order.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import java.time.Instant

// This file holds one part of the meetings compose helpers: small functions that
// write new values into state holders and that update fields of a meeting location.

private fun updateLocationKind(onChange: (MtgLocation) -> Unit, location: MtgLocation, kind: MtgLocation.Kind) {
    // Only kind changes; every other field is carried over from location by copy.
    onChange(location.copy(kind = kind))
}

private fun updateLocationProvider(onChange: (MtgLocation) -> Unit, location: MtgLocation, provider: MtgLocation.Provider) {
    // The provider is stored as its value property in videoProvider, not as the Provider object
    // itself.
    onChange(location.copy(videoProvider = provider.value))
}

private fun updateLocationName(onChange: (MtgLocation) -> Unit, location: MtgLocation, value: String) {
    // The name is written into theirLabel.
    onChange(location.copy(theirLabel = value))
}

// Selecting the number that is already set clears it together with its dialing code.
private fun updateLocationNumber(
    onChange: (MtgLocation) -> Unit,
    location: MtgLocation,
    number: String,
    dialingCode: String,
) {
    onChange(
        if (location.theirNumber == number) {
            // With theirNumber "A", passing number "A" gives "" and "" for both fields, so the
            // number and its dialing code are never left half set.
            location.copy(theirNumber = "", dialingCode = "")
        } else {
            // Passing "B" replaces the number and the dialing code together, keeping them paired.
            location.copy(theirNumber = number, dialingCode = dialingCode)
        }
    )
}

private fun updateLocationNotes(onChange: (MtgLocation) -> Unit, location: MtgLocation, value: String) {
    onChange(location.copy(notes = value))
}

private fun updateLocationAddress(onChange: (MtgLocation) -> Unit, location: MtgLocation, value: String) {
    onChange(location.copy(address = value))
}

// ============================================================================
// Setter functions
// ============================================================================

fun setFirstInstant(target: MutableState<Instant>, value: Instant) { target.value = value }
fun setSecondInstant(target: MutableState<Instant>, value: Instant) { target.value = value }
private fun setText8(target: MutableState<String>, value: String) { target.value = value }
/**
 * The whole list reference is replaced rather than edited in place.
 */
fun setInvitees13(target: MutableState<List<MtgInvitee>>, value: List<MtgInvitee>) { target.value = value }
private fun setText23(target: MutableState<String>, value: String) { target.value = value }
private fun setLocation27(target: MutableState<MtgLocation>, value: MtgLocation) { target.value = value }
private fun setText36(target: MutableState<String>, value: String) { target.value = value }
private fun setText39(target: MutableState<String>, value: String) { target.value = value }
fun setText42(target: MutableState<String>, value: String) { target.value = value }
fun setText45(target: MutableState<String>, value: String) { target.value = value }
private fun setText48(target: MutableState<String>, value: String) { target.value = value }
private fun setText51(target: MutableState<String>, value: String) { target.value = value }
fun setBookingLinks54(target: MutableState<List<MtgBookingLink>>, value: List<MtgBookingLink>) { target.value = value }
private fun setText57(target: MutableState<String>, value: String) { target.value = value }
private fun setText63(target: MutableState<String>, value: String) { target.value = value }
fun setContactSuggestions66(target: MutableState<List<MtgContactSuggestion>>, value: List<MtgContactSuggestion>) { target.value = value }
