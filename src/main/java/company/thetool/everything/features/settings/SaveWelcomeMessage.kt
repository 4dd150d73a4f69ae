package company.thetool.everything.features.settings

/** Patches the saved welcome message. */
internal suspend fun saveWelcomeMessage(model: WCModel, welcome: String) {
    // The text is sent unchanged, so an empty draft is patched as an empty string.
    model.patch(mapOf("welcome_message" to welcome))
}
