package company.thetool.everything.features.settings

/** Mirrors the headline into `ProfileSaves`. */
suspend fun mirrorHeadline(s: String) {
    // Stored under the "headline" key; readers must use that same key.
    ProfileSaves.mirror("headline", s)
}
