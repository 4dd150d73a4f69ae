/*
 * Keeps a links screen's state in Compose MutableState holders that the caller owns and passes in,
 * read and written through small get and set functions. loadLinks fills the link list, base URL,
 * custom-domain flag and error from one GET, then marks loading done. setArchived changes a link's
 * archived flag in the list first, then sends a PATCH in the given scope and flips the flag back
 * if the call fails. openNewLink puts a link at the head of the list and navigates to its detail
 * route.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun readLinks(state: MutableState<List<LinkItem>>): List<LinkItem> {
    return state.value
}



fun readLoaded(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * loadLinks sets this to true after every attempt, whether it succeeded or failed.
 */
internal fun setLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}



// Loads every link, archived ones included, together with the short-link base URL.
suspend fun loadLinks(linksState: MutableState<List<LinkItem>>, baseUrlState: MutableState<String?>, customDomainState: MutableState<Boolean>, errorState: MutableState<String?>, loadedState: MutableState<Boolean>) {
    try {
        val result = SettingsHTTP.get("/api/links?archived=1")
        setLinks(linksState, result["links"].array.map { node -> LinkItem.from(node) })
        setBaseUrl(baseUrlState, result["base_url"].text?.removePrefix("https://"))
        setCustomDomain(customDomainState, result["custom_domain"].isTrue)
        setError(errorState, null)
    } catch (t: Exception) {
        // The setters run one after another, so any that ran before the exception keep their new
        // values.
        setError(errorState, t.message ?: "Something went wrong")
    }
    // This is outside the try, so it runs on the error path too.
    setLoaded(loadedState, true)
}

internal fun setArchived(scope: CoroutineScope, linksState: MutableState<List<LinkItem>>, link: LinkItem, archived: Boolean) {
    // Optimistic, then sent to the server; a failed call rolls back.
    setLinks(linksState, readLinks(linksState).map { current -> if (current.id == link.id) current.copy(archived = archived) else current })
    scope.launch {
        try {
            SettingsHTTP.patch("/api/links/" + link.id, mapOf("archived" to archived))
            // The toast text follows the new value: false gives "Restored".
            GrowthToasts.show(if (!archived) "Restored" else "Archived. The link still works.")
        } catch (t: Exception) {
            // This re-reads the current list, so other changes made since then are kept. Only this
            // link's flag is reset to the opposite of the requested value.
            setLinks(linksState, readLinks(linksState).map { current -> if (current.id == link.id) current.copy(archived = !archived) else current })
            GrowthToasts.show("Couldn't update the link", true)
        }
    }
}

internal fun openNewLink(nav: AppNav, linksState: MutableState<List<LinkItem>>, link: LinkItem) {
    // Surface the new link at the top of the list, then open its detail.
    setLinks(linksState, listOf(link) + readLinks(linksState))
    nav.open("/links/" + link.id)
}

fun readError(state: MutableState<String?>): String? {
    return state.value
}



fun readInput(state: MutableState<String>): String {
    return state.value
}



fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}



internal fun readShowArchived(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setShowArchived(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}



fun readBaseUrl(state: MutableState<String?>): String? {
    return state.value
}

fun readCustomDomain(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * loadLinks writes this from the response's custom_domain field.
 */
internal fun setCustomDomain(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}



internal fun readConfirming(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setConfirming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}



internal fun readSelectedLink(state: MutableState<LinkItem?>): LinkItem? {
    return state.value
}
