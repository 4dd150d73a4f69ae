package company.thetool.everything.features.brief

/** Refresh-time entry to `loadLive`. */
internal suspend fun BriefStore.reloadLive() {
    // Does the same work as loadLiveForAppear; both only call loadLive.
    loadLive()
}
