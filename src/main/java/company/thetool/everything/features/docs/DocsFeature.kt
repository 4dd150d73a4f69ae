package company.thetool.everything.features.docs

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen
import java.util.Locale
import java.util.UUID

/**
 * Routes `docs`, `docs/all`, `docs/home` and `docs/<uuid>` to their screens.
 */
object DocsFeature : Feature() {
    override val id = "docs"
    override fun screen(href: Href): Screen? {
        val parts = href.parts
        if (parts.firstOrNull() != "docs") return null
        return when {
            parts.size == 1 -> Screen { DocsEntry(endTool = false) }
            // Only exactly docs/all; docs/all/x falls through to the UUID check and returns null.
            parts.size == 2 && parts[1] == "all" -> Screen { DocsEntry(endTool = true) }
            // Unlike all, home still matches with extra segments.
            parts.size >= 2 && parts[1] == "home" -> Screen { DocHome() }
            parts.size >= 2 -> {
                // Only a valid UUID opens a document; it is lowercased so one document has one key.
                val docId = parts[1].takeIf {
                    runCatching { UUID.fromString(it) }.isSuccess
                }?.lowercase(Locale.ROOT) ?: return null
                Screen { DocPage(docId) }
            }
            else -> null
        }
    }
}
