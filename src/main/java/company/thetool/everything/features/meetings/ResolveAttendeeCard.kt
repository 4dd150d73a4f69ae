package company.thetool.everything.features.meetings

// Resolves the attendee's identity through the shared store.
internal suspend fun resolveAttendeeCard(store: MeetingsStore, attendee: MtgAttendee) {
    // The single attendee goes in as a one-element list.
    store.resolve(listOf(attendee))
}
