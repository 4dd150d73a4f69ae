/*
 * Holds Compose-observable state for the integrations screen: installed apps, the first-party
 * inventory, and internal community channels as id/name pairs. load fetches apps over HTTP, and
 * connect and call both re-run it after a successful request so the list reflects server changes.
 * connectingSlug and busy mark requests in flight and are cleared in finally blocks. Failures are
 * shown through SettingsToaster and are not rethrown.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Haptic

/**
 * Integrations & apps state: first-party inventory, the workspace's community channels,
 * and the connect / call plumbing.
 */
class AppsModel {
    /**
     * Null means not yet loaded. A failed load sets an empty list instead, so app returns null
     * both before loading and when no install matches.
     */
    var apps by mutableStateOf<List<SJ>?>(null)
    var firstParty by mutableStateOf<List<SJ>>(emptyList())
    var channels by mutableStateOf<List<Pair<String, String>>>(emptyList())
    var connectingSlug by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)

    fun app(installId: String): SJ? = apps?.firstOrNull { it["installId"].string == installId }

    suspend fun load() {
        try {
            val j = SettingsHTTP.get("/api/messaging/apps")
            apps = j["apps"].array
            firstParty = j["firstParty"].array
        } catch (t: Exception) {
            apps = emptyList()
            SettingsToaster.error(t, "Could not load apps")
        }
    }

    suspend fun loadChannels() {
        val rows = runCatching {
            val query = Db.from("community_channels")
                .select("id, name, app_install_id")
                .eq("scope", "internal")
                .order("name")
            SettingsDB.json(query).array
        }.getOrDefault(emptyList())
        // Rows without an app install come first, then app-space rows with " (app space)" appended
        // to the name. A failed query leaves an empty channel list with no toast.
        val workspace = rows.filter { !it["app_install_id"].exists }.map { it["id"].str to it["name"].str }
        val appSpaces = rows.filter { it["app_install_id"].exists }.map { it["id"].str to it["name"].str + " (app space)" }
        channels = workspace + appSpaces
    }

    suspend fun connect(slug: String): String? {
        connectingSlug = slug
        try {
            val j = SettingsHTTP.post("/api/messaging/apps/first-party", mapOf("slug" to slug))
            // A response without installId is turned into a failure so it takes the same toast
            // path and returns null.
            val id = j["installId"].text ?: throw SettingsHTTP.Failure(0, "Could not connect")
            load()
            Haptic.success()
            return id
        } catch (t: Exception) {
            SettingsToaster.error(t, "Could not connect")
            return null
        } finally {
            connectingSlug = null
        }
    }

    suspend fun call(installId: String, path: String, method: String, body: Map<String, Any?>? = null): SJ? {
        busy = true
        return try {
            val j = SettingsHTTP.send(method, "/api/messaging/apps/$installId$path", body)
            load()
            Haptic.success()
            j
        } catch (t: Exception) {
            SettingsToaster.error(t, "Something went wrong")
            null
        } finally {
            busy = false
        }
    }

    /**
     * An unknown id falls back to "channel".
     */
    fun channelName(id: String): String = channels.firstOrNull { it.first == id }?.second ?: "channel"
    /**
     * Names get a # prefix, so ("c1", "general") becomes ("c1", "#general").
     */
    fun getChannelOptions() = channels.map { (id, name) -> id to "#$name" }
}
