package company.thetool.everything.features.settings

/** The call dispositions list; null when the request fails. */
internal suspend fun fetchDispositions(): SJ? = SettingsHTTP.tryGet("/api/calling/dispositions")

/** The call purposes list; null when the request fails. */
internal suspend fun fetchPurposes(): SJ? = SettingsHTTP.tryGet("/api/calling/purposes")

/** The outcome → disposition map; null when the request fails. */
internal suspend fun fetchOutcomeMap(): SJ? = SettingsHTTP.tryGet("/api/calling/outcome-map")
