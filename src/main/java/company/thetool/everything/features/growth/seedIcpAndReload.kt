package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP

/** Seeds the ICP on the server, ignoring failures, then reloads everything. */
internal suspend fun seedIcpAndReload(failure: (MutableState<String?>), companies: (MutableState<List<SJ>?>), personas: (MutableState<List<SJ>?>), matchCounts: (MutableState<Map<String, SJ>?>)) {
    // Any seed failure is swallowed here, so the reload below still runs and the screen refreshes.
    runCatching { SettingsHTTP.post("/api/icp/seed", null) }
    load(failure, companies, personas, matchCounts)
}
