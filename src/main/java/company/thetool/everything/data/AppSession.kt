package company.thetool.everything.data

import company.thetool.everything.EverythingApp
import company.thetool.everything.auth.Auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * The signed-in user's `profiles` row, shared by every screen instead of each
 * fetching its own copy.
 *
 * The profile is cached so the app opens with the identity already in place. It's
 * reloaded whenever the signed-in user changes (start()) and cleared on sign-out.
 */
object AppSession {
    private const val CACHE = "session.profile"

    /**
     * SupervisorJob keeps one failed child from cancelling the scope's other coroutines.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var started = false

    /**
     * Seeded from the cache so the identity is in place before the first fetch. It is null when
     * nothing is cached or the cached JSON no longer decodes.
     */
    private val _profile = MutableStateFlow(cached())
    val profile: StateFlow<Profile?> = _profile

    val userId: String? get() = Auth.userId
    val workspaceId: String? get() = _profile.value?.workspaceId
    /**
     * An empty profile email falls back to the auth session's email.
     */
    val email: String?
        get() = _profile.value?.email?.takeIf { it.isNotEmpty() } ?: Auth.session.value?.email

    /** The workspace's display name, falling back to one derived from the email. */
    val workspaceName: String
        get() {
            _profile.value?.workspaceName?.takeIf { it.isNotEmpty() }?.let { return it }
            val local = (email ?: "").substringAfter('@', "").substringBefore('.')
            return if (local.isEmpty()) "Workspace"
            else local.replaceFirstChar { it.uppercase() }
        }

    fun start() {
        // Only the first call launches the collector, so repeat calls can't stack duplicate
        // collectors.
        if (started) return
        started = true
        scope.launch {
            // Reload whenever the signed-in user changes; clear on sign-out so
            // the next account never inherits the previous user's profile.
            Auth.session.map { it?.userId }.distinctUntilChanged().collect { uid ->
                if (uid == null) {
                    _profile.value = null
                    EverythingApp.prefs.edit().remove(CACHE).apply()
                    WebSession.clear()   // new account → forget the old embedded-web session
                } else {
                    loadProfile()
                }
            }
        }
    }

    /** Fetch the current user's profile; on success publish it and cache it. A failed
     *  fetch leaves the current profile in place. */
    suspend fun loadProfile() {
        // Without a signed-in user nothing is fetched and the profile stays as it is.
        val uid = Auth.userId ?: return
        runCatching {
            Db.from("profiles").select("*").eq("id", uid)
                .single().execute().one(Profile.serializer())
        }.onSuccess { p ->
            _profile.value = p
            EverythingApp.prefs.edit()
                .putString(CACHE, AppJson.json.encodeToString(Profile.serializer(), p)).apply()
        }
    }

    private fun cached(): Profile? {
        val raw = EverythingApp.prefs.getString(CACHE, null) ?: return null
        return runCatching { AppJson.json.decodeFromString<Profile>(raw) }.getOrNull()
    }
}
