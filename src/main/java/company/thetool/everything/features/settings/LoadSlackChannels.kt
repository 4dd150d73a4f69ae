package company.thetool.everything.features.settings

/** Fetch the Slack channels through the model. */
private suspend fun loadSlackChannels(model: WCModel) {
    // Suspends until the model call returns; any exception reaches the caller unchanged.
    model.loadSlackChannels()
}
