package company.thetool.everything.features.brief

/** Runs the store's appear step when the screen is shown. */
suspend fun observeAppear(store: BriefStore) = store.appear()
