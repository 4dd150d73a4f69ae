package company.thetool.everything.features.settings

/// Fetch the latest Windows helper manifest. Returns (httpCode, body).
suspend fun helperWindowsManifestProbe(): Pair<Int, SJ> =
    SettingsHTTP.probe("GET", "/api/helper/windows/latest")
