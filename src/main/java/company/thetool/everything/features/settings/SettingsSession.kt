package company.thetool.everything.features.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The signed-in user's profile row and admin flag, held as observable Compose state.
 */
object SettingsSession {

    var profile: SJ by mutableStateOf(SJ.NULL)
    var isAdmin: Boolean by mutableStateOf(false)
    var loaded: Boolean by mutableStateOf(false)

    // Cached when [load] resolves the current user.
    var userId: String by mutableStateOf("")

    val workspaceId: String? get() = profile["workspace_id"].text
    val email: String get() = profile["email"].str
    val isStaff: Boolean get() = profile["platform_role"].string == "staff"

    /** Resolve once per session (or after [refresh]/[clear]). */
    suspend fun load(force: Boolean = false) {
        if (loaded && !force) return
        // With no signed-in user this returns before setting loaded, so a later call retries.
        val uid = SettingsDB.userId ?: return
        userId = uid

        // The profile query and permissions probe run concurrently, and coroutineScope waits for
        // both.
        coroutineScope {
            val profileD = async {
                runCatching {
                    SettingsDB.json(
                        Db.from("profiles").select("*").eq("id", uid).single()
                    )
                }.getOrNull()
            }
            val permD = async { SettingsHTTP.probe("GET", "/api/permissions") }

            // A failed profile query becomes SJ.NULL instead of throwing, so loaded is still set.
            var resolved = profileD.await() ?: SJ.NULL

            // Backfill workspace_name/logo_url from the parent workspace.
            resolved["workspace_id"].text?.let { wsId ->
                runCatching {
                    SettingsDB.json(
                        Db.from("workspaces").select("name, logo_url").eq("id", wsId).single()
                    )
                }.getOrNull()?.let { ws ->
                    ws["name"].text?.let { resolved = resolved.with("workspace_name", it) }
                    // Unlike the name, logo_url is written even when its text is null.
                    resolved = resolved.with("workspace_logo_url", ws["logo_url"].text)
                }
            }
            if (resolved.exists) profile = resolved

            // Admin only when the probe's first value is exactly 200.
            isAdmin = permD.await().first == 200
            loaded = true
        }
    }

    /** Re-read from the backend even if already loaded, with the app's shared profile (the account menu's name and photo). */
    suspend fun refresh() { load(force = true); AppSession.loadProfile() }

    fun clear() {
        profile = SJ.NULL
        userId = ""
        isAdmin = false
        loaded = false
    }
}
