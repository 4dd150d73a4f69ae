package company.thetool.everything.features.social

import android.content.SharedPreferences
import company.thetool.everything.EverythingApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Reddit sign-in state for the app, based on the session cookies captured
 * from the Reddit WebView. Exposes the connection state, the user name and
 * the avatar URL as flows; the user name and avatar are kept in preferences.
 */
object RedditSession {

    enum class State { SignedOut, Checking, Connected, Expired }

    private val prefs: SharedPreferences get() = EverythingApp.prefs

    /**
     * This starts from cookie presence alone; the session is not verified until refresh runs.
     */
    private val _state = MutableStateFlow(
        if (RedditCookies.hasSession) State.Connected else State.SignedOut
    )
    val state: StateFlow<State> = _state

    private val _username = MutableStateFlow(prefs.getString("reddit.phoneUsername", null))
    val username: StateFlow<String?> = _username

    private val _icon = MutableStateFlow(prefs.getString("reddit.phoneIcon", null))
    val icon: StateFlow<String?> = _icon

    /**
     * Revalidate the stored session, capturing cookies from the Reddit
     * WebView first.
     */
    suspend fun refresh() {
        RedditCookies.captureFromWebView()
        // Without a session cookie, the stored name and icon are cleared too.
        if (!RedditCookies.hasSession) { setSignedOut(); return }
        // A Connected session stays Connected while it is revalidated; only other states show
        // Checking, so a transport failure below can tell the two apart.
        if (_state.value != State.Connected) _state.value = State.Checking
        val result = RedditPhone.fetchJson("https://www.reddit.com/api/me.json")
        val data = result.getOrNull()
        // A successful reply that yields no user name means the cookies no longer sign in, so the
        // session becomes Expired.
        if (result.isSuccess) {
            val name = RedditWeb.username(data)
            if (name != null) {
                _username.value = name
                _icon.value = RedditWeb.iconUrl(data)
                prefs.edit().putString("reddit.phoneUsername", name).putString("reddit.phoneIcon", _icon.value).apply()
                _state.value = State.Connected
            } else _state.value = State.Expired
        } else if (_state.value == State.Checking) {
            // Keep a captured credential when Reddit is unreachable;
            // a transport failure is not proof that it expired.
            _state.value = State.Connected
        }
    }

    /** Marks a connected session as expired. */
    fun noteExpired() { if (_state.value == State.Connected) _state.value = State.Expired }

    fun disconnect() { RedditCookies.disconnect(); setSignedOut() }

    private fun setSignedOut() {
        _state.value = State.SignedOut
        _username.value = null
        _icon.value = null
        prefs.edit().remove("reddit.phoneUsername").remove("reddit.phoneIcon").apply()
    }
}
