/*
 * Keeps one process-wide store, created lazily through the companion, of Compose-observable lists
 * of templates, snippets and components, plus their usage metrics, category colors, personas and
 * tags. load fetches the five primary lists in parallel, publishes them and sets loaded, then
 * fetches the supplementary maps, and finally requests tags for the email templates it just
 * stored. The shown getters rebuild filtered, sorted views on every read from the lists, the
 * search and sort strings and the pending set. delete adds a row id to pending so the row
 * disappears at once, and the first lambda given to CUndo.run removes it again. gallery keeps a
 * view toggle in shared preferences.
 */
package company.thetool.everything.features.contracts

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppSession
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Shared cache of templates, snippets and components with their metrics, tags and list filters. */
class TemplatesStore private constructor() {
    /**
     * Returns null when the app context is unavailable or getSharedPreferences throws, so callers
     * use safe calls.
     */
    private fun prefs(): SharedPreferences? = runCatching {
        EverythingApp.context.getSharedPreferences("templates", Context.MODE_PRIVATE)
    }.getOrNull()

    /**
     * Each list sits in Compose state, so assigning a new list makes readers recompose.
     */
    var pdfTemplates: List<J> by mutableStateOf(emptyList())
    var contractTemplates: List<J> by mutableStateOf(emptyList())
    var emailTemplates: List<J> by mutableStateOf(emptyList())
    var snippets: List<J> by mutableStateOf(emptyList())
    var components: List<J> by mutableStateOf(emptyList())
    /** template id → usage metrics. */
    var metrics: Map<String, J> by mutableStateOf(emptyMap())
    /**
     * Keyed by component id; shownComponents uses the size of each entry's linked_templates array
     * as its usage count.
     */
    var componentMetrics: Map<String, J> by mutableStateOf(emptyMap())
    /** category name → color (for chips). */
    var categoryColors: Map<String, String> by mutableStateOf(emptyMap())
    /**
     * Keyed as the tags endpoint returns it, and replaced only when that request succeeds.
     */
    var templateTags: Map<String, List<TagInfo>> by mutableStateOf(emptyMap())
    /**
     * Each value keeps only the entries that have text.
     */
    var templatePersonas: Map<String, List<String>> by mutableStateOf(emptyMap())
    /** Row ids hidden from the shown lists while their delete can still be undone. */
    var pending: Set<String> by mutableStateOf(emptySet())
    /**
     * Turns true once the five primary lists are assigned, before metrics, categories, personas
     * and tags arrive.
     */
    var loaded by mutableStateOf(false)

    data class TagInfo(val name: String, val color: String?)

    suspend fun load() {
        coroutineScope {
            // A failed query yields an empty list.
            suspend fun q(load: suspend () -> List<J>): List<J> = runCatching { load() }.getOrDefault(emptyList())
            // All five fetches start before any await, so they run concurrently; q catches each
            // failure, so one failing query empties only its own list and does not cancel the
            // others in the scope.
            val p = async { q { loadTemplates() } }
            val c = async { q { loadContractTemplates(this) } }
            val e = async { q { loadEmailTemplates() } }
            val s = async { q { loadEmailSnippets() } }
            val co = async { q { loadComponents(this) } }
            pdfTemplates = p.await()
            contractTemplates = c.await()
            emailTemplates = e.await()
            snippets = s.await()
            components = co.await()
            loaded = true
            // Metrics + categories + personas are supplementary — loaded after the
            // primary lists are in place.
            val m = async { loadMetrics() }
            val cm = async { loadComponentMetrics() }
            val cats = async { loadCategories() }
            val pers = async { loadPersonas() }
            // A null response or a missing key gives an empty map.
            metrics = m.await()?.let { it["metrics"].obj } ?: emptyMap()
            componentMetrics = cm.await()?.let { it["metrics"].obj } ?: emptyMap()
            // Rows missing either a text name or a text color are dropped; with duplicate names
            // the later row wins in toMap.
            categoryColors = (cats.await()?.let { it["categories"].array } ?: emptyList())
                .mapNotNull { row -> row["name"].text?.let { n -> row["color"].text?.let { color -> n to color } } }.toMap()
            templatePersonas = (pers.await()?.let { it["template_personas"].obj } ?: emptyMap())
                .mapValues { it.value.array.mapNotNull { v -> v.text } }
        }
        // This runs after coroutineScope returns, so it uses the email templates just assigned.
        // Rows without a text id are skipped, and with no ids the request is skipped and
        // templateTags keeps its old value.
        val ids = emailTemplates.mapNotNull { it["id"].text }
        if (ids.isEmpty()) return
        val res = runCatching {
            // For example, ids a and b give entity_ids=a,b.
            CAPI.json("GET", "/api/tags/entities?entity_type=email_template&entity_ids=${ids.joinToString(",")}")
        }.getOrNull()
        if (res != null) {
            // A tag without a name becomes an empty-string name.
            templateTags = res.obj.mapValues { (_, arr) ->
                arr.array.map { TagInfo(it["name"].text.orEmpty(), it["color"].text) }
            }
        }
    }

    /**
     * Only the field is lowercased, so s must already be lowercase; a missing field counts as an
     * empty string.
     */
    private fun J.has(s: String, vararg keys: String): Boolean =
        keys.any { (this[it].text ?: "").lowercase().contains(s) }

    val shownTemplates: List<J>
        get() {
            // A query matches on name or subject, or on the body with its HTML stripped. Sorting
            // by usage reads the template's sent metric, with 0 when it is absent.
            val q = templateSearch.trim().lowercase()
            val base = emailTemplates.filter { it["id"].text !in pending }.filter { t ->
                q.isEmpty() || t.has(q, "name", "subject") ||
                    stripHtml(t["body"].text.orEmpty()).lowercase().contains(q)
            }
            return sorted(base, templateSort) { t -> metrics[t["id"].text]?.get("sent")?.int ?: 0 }
        }
    val shownComponents: List<J>
        get() {
            val q = componentSearch.trim().lowercase()
            val base = components.filter { it["id"].text !in pending }.filter { q.isEmpty() || it.has(q, "name", "body", "subject") }
            return sorted(base, componentSort) { c ->
                componentMetrics[c["id"].text]?.get("linked_templates")?.array?.size ?: 0
            }
        }
    val shownSnippets: List<J>
        get() {
            val q = snippetSearch.trim().lowercase()
            val base = snippets.filter { it["id"].text !in pending }.filter { q.isEmpty() || it.has(q, "name", "body") }
            // No usage selector is passed, so every row scores 0; because the sorts are stable,
            // Most used and Least used keep the fetched order.
            return sorted(base, snippetSort)
        }
    val shownContractTemplates: List<J>
        get() {
            val q = contractSearch.trim().lowercase()
            // Contract templates ignore pending and keep their fetched order.
            return contractTemplates.filter { q.isEmpty() || it.has(q, "title") }
        }
    val shownPdfTemplates: List<J>
        get() {
            // PDF templates share contractSearch with the contract list.
            val q = contractSearch.trim().lowercase()
            return pdfTemplates.filter { q.isEmpty() || it.has(q, "title", "description") }
                .sortedWith(TitleComparator(String.CASE_INSENSITIVE_ORDER))
        }

    /**
     * Any unrecognised sort string falls back to newest updated_at first (as instants, undated rows
     * last); created_at compares as plain strings. The sorts are stable, so ties keep their fetched order.
     */
    private fun sorted(rows: List<J>, sort: String, used: (J) -> Int = { 0 }): List<J> = when (sort) {
        "Most used" -> rows.sortedWith(DescendingSelectorComparator(used))
        "Least used" -> rows.sortedBy(used)
        "Name (A–Z)" -> rows.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it["name"].text.orEmpty() })
        "Recently created" -> rows.sortedWith(DescendingSelectorComparator { it["created_at"].text.orEmpty() })
        else -> rows.sortedWith(UpdatedAtDescendingComparator())
    }

    /**
     * Both launch on AppSession.scope and return at once, so the clone outlives the caller's
     * scope.
     */
    fun cloneTemplate(t: J) { AppSession.scope.launch { cloneTemplate(t, this@TemplatesStore) } }
    fun cloneComponent(c: J) { AppSession.scope.launch { cloneComponent(c, this@TemplatesStore) } }

    /** Detached delete with hide-immediately + undo window. */
    fun delete(row: J, table: String, message: String, failure: String) {
        // A row without a text id is ignored.
        val id = row["id"].text ?: return
        // Adding the id hides the row from shownTemplates, shownComponents and shownSnippets at
        // once, but not from the contract or PDF lists.
        pending = pending + id
        CUndo.run(message, {
            pending = pending - id
        }) { deleteRow(table, id, this, failure) }
    }

    var templateSearch by mutableStateOf("")
    var componentSearch by mutableStateOf("")
    var snippetSearch by mutableStateOf("")
    var contractSearch by mutableStateOf("")
    /**
     * These strings must match the labels in sorted; an unknown label falls through to its else
     * branch.
     */
    var templateSort by mutableStateOf("Recently updated")
    var componentSort by mutableStateOf("Recently updated")
    var snippetSort by mutableStateOf("Recently updated")
    /** Gallery/list toggle, persisted per-device. */
    private var galleryState by mutableStateOf(runCatching { prefs()?.getString("templates-email-view", null) == "gallery" }.getOrDefault(false))
    var gallery: Boolean
        get() = galleryState
        set(v) {
            galleryState = v
            // A failed write is ignored, so the in-memory toggle still changes.
            runCatching { prefs()?.edit()?.putString("templates-email-view", if (v) "gallery" else "list")?.apply() }
        }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller gets the one instance created on
         * first access.
         */
        val shared: TemplatesStore by lazy { TemplatesStore() }
    }
}
