package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInPhonePorts
import org.json.JSONObject

/**
 * Whether Sales Navigator search is usable, and through which route ([Via]);
 * [via] is null when it is not.
 *
 * [Via.Local] is chosen when the connected phone reports Sales Navigator as
 * available; otherwise [Via.Pool] when the server's search capabilities report
 * Sales Navigator in the pool.
 */
object ProspectSearchCaps {

    /** How the search would be served, given what's reachable now. */
    enum class Via { Local, Pool }

    /**
     * Volatile so a value written in load is visible to readers on other threads.
     */
    @Volatile
    var via: Via? = null
        private set

    val salesNavUsable: Boolean get() = via != null

    private var checked = false

    /** Probes only once unless [refresh] is set. */
    suspend fun load(refresh: Boolean = false) {
        if (checked && !refresh) return
        // When no phone is connected, status stays null, so only the Pool route can apply.
        val status: JSONObject? =
            if (LinkedInPhone.isConnected()) LinkedInPhonePorts.salesNavStatus(refresh) else null

        val caps = SettingsHTTP.tryGet("/api/linkedin/search-capabilities")
        // Local takes precedence over Pool when both report Sales Navigator.
        via = when {
            status?.optBoolean("available") == true -> Via.Local
            caps != null && caps["salesNavInPool"].isTrue -> Via.Pool
            else -> null
        }
        // Set only after a probe completes without throwing and the capabilities request returns
        // a result, so a failed probe runs again on the next call.
        checked = caps != null
    }
}
