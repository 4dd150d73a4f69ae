package company.thetool.everything.features.meetings

/** Resolves the attendees when the location is a phone call. */
internal suspend fun resolveAttendees(
    location: MtgLocation,
    store: MeetingsStore,
    attendees: List<MtgInvitee>,
) {
    // Locations other than a phone call skip resolution.
    if (location.kind != MtgLocation.Kind.Phone) return
    // Only the email and display name are passed on.
    store.resolve(attendees.map { MtgAttendee(email = it.email, displayName = it.displayName) })
}
