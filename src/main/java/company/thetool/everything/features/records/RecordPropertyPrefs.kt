/*
 * Keeps per-group sets of property keys the user hid or forced visible, held in Compose state and
 * mirrored to app preferences. Both maps load once, for the contact and company groups only; each
 * toggle flips one key and rewrites that group's whole set.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import company.thetool.everything.EverythingApp

/**
 * Local reading preferences for contact/company properties, stored per group
 * in the app preferences.
 */
object RecordPropertyPrefs {
    private val hiddenState: MutableState<Map<String, Set<String>>> = mutableStateOf(load("property-hidden"))
    private val forceState: MutableState<Map<String, Set<String>>> = mutableStateOf(load("property-force-shown"))

    private fun load(prefix: String): Map<String, Set<String>> = listOf("contact", "company").associateWith { group ->
        EverythingApp.prefs.getStringSet("$prefix:$group", emptySet())?.toSet().orEmpty()
    }

    fun hidden(group: String): Set<String> = hiddenState.value[group].orEmpty()

    fun forceShown(group: String): Set<String> = forceState.value[group].orEmpty()

    fun toggleHidden(group: String, key: String) {
        val next = hidden(group).toMutableSet().apply {
            if (contains(key)) remove(key) else add(key)
        }
        // Assigning a new map rather than mutating the old one is what notifies Compose readers;
        // e.g. toggling "email" when contact holds {"email"} publishes and stores an empty set.
        hiddenState.value = hiddenState.value + (group to next)
        EverythingApp.prefs.edit().putStringSet("property-hidden:$group", next).apply()
    }

    fun toggleForceShown(group: String, key: String) {
        val next = forceShown(group).toMutableSet().apply {
            if (contains(key)) remove(key) else add(key)
        }
        forceState.value = forceState.value + (group to next)
        EverythingApp.prefs.edit().putStringSet("property-force-shown:$group", next).apply()
    }
}
