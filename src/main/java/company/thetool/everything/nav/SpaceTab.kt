/*
 * Holds one web tab and works out the title it shows.
 */
package company.thetool.everything.nav

import company.thetool.everything.ui.kit.NavApp

/** A web tab. */
data class SpaceTab(
    val id: String,
    val url: String,
    val title: String? = null,
    val imageUrl: String? = null,
    val aboveLine: Boolean = false,
) {
    /**
     * Uses a non-empty title, else the NavApp label for url, else url itself.
     */
    val displayTitle: String get() = title?.takeIf { it.isNotEmpty() } ?: NavApp.find(url)?.label ?: url
}
