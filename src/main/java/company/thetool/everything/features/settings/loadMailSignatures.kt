package company.thetool.everything.features.settings

// loadMailSignatures — fetches the mail signatures for the given query string.
internal suspend fun loadMailSignatures(q: String?): Any? =
    SettingsHTTP.tryGet("/api/mail/signatures?$q")
