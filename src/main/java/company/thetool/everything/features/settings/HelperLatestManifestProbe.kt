package company.thetool.everything.features.settings

/// Fetch the latest helper manifest. Returns (httpCode, body).
suspend fun helperLatestManifestProbe(): Pair<Int, SJ> =
    SettingsHTTP.probe("GET", "/api/helper/latest")
