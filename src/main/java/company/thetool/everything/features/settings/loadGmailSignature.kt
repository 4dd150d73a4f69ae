package company.thetool.everything.features.settings

// Only Gmail has a signature endpoint; the account id, if any, goes in the query string.
internal suspend fun loadGmailSignature(provider: String, accountId: String?): SettingsJson? {
    if (provider != "gmail") return null
    // A null accountId adds nothing, so the path ends at /signature.
    val q = accountId?.let { "?accountId=${SettingsHTTP.q(it)}" }.orEmpty()
    return SettingsHTTP.tryGet("/api/gmail/signature$q")
}
