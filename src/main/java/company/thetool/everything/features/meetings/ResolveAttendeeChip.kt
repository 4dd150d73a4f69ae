package company.thetool.everything.features.meetings

// Identity resolution rides the shared store.
private suspend fun resolveAttendeeChip(store: MeetingsStore, attendee: MtgAttendee) {
    // Passed as a one-element list, as the store takes a list.
    store.resolve(listOf(attendee))
}
