package company.thetool.everything.ui.kit

import company.thetool.everything.EverythingApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's appearance setting: LIGHT, DARK or SYSTEM. Persisted in the app
 * prefs and exposed as a [StateFlow]; an unreadable stored value falls back
 * to SYSTEM.
 */
enum class Appearance(val title: String) {
    LIGHT("Light"),
    SYSTEM("System"),
    DARK("Dark");

    companion object {
        private const val KEY = "appearance"

        /**
         * Read once, on first use; an unknown or null stored name falls back to SYSTEM.
         */
        private val state = MutableStateFlow(
            runCatching { valueOf(EverythingApp.prefs.getString(KEY, "SYSTEM")!!) }.getOrDefault(SYSTEM),
        )

        val current: StateFlow<Appearance> = state

        fun set(a: Appearance) {
            state.value = a
            // Stored by enum name, so renaming a constant makes old settings read back as SYSTEM.
            EverythingApp.prefs.edit().putString(KEY, a.name).apply()
        }
    }
}
