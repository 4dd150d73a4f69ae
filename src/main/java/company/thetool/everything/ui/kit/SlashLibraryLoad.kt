/*
 * Starts the template, snippet and video loads together in the caller's coroutine scope, then
 * awaits them in that fixed order to build one list of slash items. It replaces SlashLibrary's
 * item list with that list and records when the load finished.
 */
package company.thetool.everything.ui.kit

import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fetch templates + snippets + videos in parallel and populate the items. */
internal suspend fun CoroutineScope.loadSlashLibrary() {
    // All three loads run at once; the list order below comes from the await order, not from which
    // load finishes first.
    val tplDef = async { loadTemplates() }
    val snpDef = async { loadSnippets() }
    val vidDef = async { loadVideos() }
    val built = mutableListOf<SlashItem>()
    // A null response or null object list skips the whole group; a missing name becomes
    // "Untitled", and a missing subject falls back to the first 60 characters of the converted
    // body.
    tplDef.await()?.objects()?.forEach { t ->
        val body = t.str("body").orEmpty()
        val html = SlashLibrary.plain(body)
        built += SlashItem(
            id = "tpl-${t.str("id")}",
            kind = SlashItem.Kind.Template,
            label = t.str("name") ?: "Untitled",
            detail = t.str("subject") ?: html.take(60),
            body = html,
        )
    }
    snpDef.await()?.objects()?.forEach { s ->
        val body = s.str("body").orEmpty()
        val html = SlashLibrary.plain(body)
        built += SlashItem(
            id = "snp-${s.str("id")}",
            kind = SlashItem.Kind.Snippet,
            label = s.str("name") ?: "Untitled",
            detail = html.take(60),
            body = html,
        )
    }
    built += vidDef.await()
    // Observers get the finished list in one assignment, and loadedAt is stamped only after it.
    SlashLibrary._items.value = built
    SlashLibrary.loadedAt = System.currentTimeMillis()
}
