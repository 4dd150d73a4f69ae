package company.thetool.everything.features.brief

/** Appear-time entry to `loadLive`. */
internal suspend fun BriefStore.loadLiveForAppear() {
    // Does the same work as reloadLive; both only call loadLive.
    loadLive()
}
