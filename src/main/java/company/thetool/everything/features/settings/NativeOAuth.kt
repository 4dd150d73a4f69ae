package company.thetool.everything.features.settings

import company.thetool.everything.EverythingApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Native org OAuth: asks the server (`POST /api/native/oauth-ticket`)
 * for the provider's connect URL and opens it in the browser.
 */
object NativeOAuth {
    /** Fetch the provider's connect URL and open it; shows an error toast when none comes back. Not `suspend`. */
    fun connect(provider: String, environment: String? = null) {
        val ctx = EverythingApp.context
        scope.launch {
            val url = runCatching {
                // The environment key is left out of the body when null rather than sent as null.
                val body = buildMap<String, Any?> { put("provider", provider); if (environment != null) put("environment", environment) }
                SettingsHTTP.post("/api/native/oauth-ticket", body)["url"].text
            }.getOrNull()
            // A failed request and a response without a url both end here with the same toast, and
            // the browser is not opened.
            if (url == null) { SettingsToaster.error("Couldn't start the connection"); return@launch }
            openInBrowser(ctx, url)
        }
    }

    // An app-lifetime scope (this is a process-scoped object), so the
    // launched request outlives the screen that started it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
