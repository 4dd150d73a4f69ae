package company.thetool.everything.features.settings

/** PATCH the channel + its display name in one call. */
private suspend fun patchSlackChannel(model: WCModel, value: String, name: String) {
    // Sending both keys in one map patches the id and name together.
    model.patch(
        mapOf(
            "slack_channel_id" to value,
            "slack_channel_name" to name,
        ),
    )
}
