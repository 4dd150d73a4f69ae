package company.thetool.everything.features.brief

/** Refreshes the brief. */
suspend fun refreshBrief(store: BriefStore) = store.refresh()
