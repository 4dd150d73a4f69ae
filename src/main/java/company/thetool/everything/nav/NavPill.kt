package company.thetool.everything.nav

import company.thetool.everything.EverythingApp
import company.thetool.everything.ui.kit.NavApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Editable 3-slot nav pill.
 *
 * Slots hold `/<thing>` hrefs. [set] overwrites the slot while keeping the
 * pill duplicate-free: if the chosen href already occupies another slot, the
 * two slots SWAP.
 * Order is persisted as a single comma-joined `SharedPreferences` entry.
 */
object NavPill {

    private const val KEY = "nav-pill"
    val defaults: List<String> = listOf("/home", "/inbox", "/calendar")

    private val _hrefs = MutableStateFlow(load())
    val hrefs: StateFlow<List<String>> = _hrefs

    private fun load(): List<String> {
        val raw = EverythingApp.prefs.getString(KEY, null)
        val parsed = raw?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
        return if (parsed.size == 3) parsed else defaults
    }

    /** Replace slot [index]'s href, swapping with any duplicate already elsewhere. */
    fun set(href: String, index: Int) {
        val current = _hrefs.value.toMutableList()
        if (index !in current.indices) return
        val dup = current.indexOf(href)
        if (dup >= 0) current[dup] = current[index]
        current[index] = href
        _hrefs.value = current
        EverythingApp.prefs.edit().putString(KEY, current.joinToString(",")).apply()
    }

    fun label(href: String): String = when (href) {
        "/home" -> "Brief"
        "/calendar" -> "Meetings"
        else -> NavApp.find(href)?.label ?: href
    }
}
