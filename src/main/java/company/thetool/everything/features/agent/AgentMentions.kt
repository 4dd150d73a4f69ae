package company.thetool.everything.features.agent

import company.thetool.everything.data.int_
import company.thetool.everything.data.str
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * `@`-reference search. Co-located with the mention popup.
 */
object AgentMentions {
    /**
     * Row limit per query, not per type: each type runs two queries, so it can yield up to 50 rows
     * before dedupe.
     */
    private const val PER_TYPE = 25
    /**
     * Applied after ranking across all types, so the ten types' candidates compete for these 30
     * slots.
     */
    private const val MAX_RESULTS = 30

    /** The active `@…` mention: [start] is the index of the `@`, [query] the text after it. */
    data class Trigger(val start: Int, val query: String)

    /**
     * Detect an active `@mention` before the caret: the last `@` must be at the start or
     * follow whitespace, there must be no newline in the query slice, it's capped at 40 chars,
     * and a leading space means the `@` was followed by whitespace (not a mention) — all
     * rejected as null.
     */
    fun trigger(text: String): Trigger? {
        /**
         * Only the last `@` counts, so earlier mentions in the text are ignored.
         */
        val i = text.lastIndexOf('@')
        if (i < 0) return null
        /**
         * This rejects an `@` inside a word, such as in "a@b".
         */
        if (i > 0 && !text[i - 1].isWhitespace()) return null
        val q = text.substring(i + 1)
        /**
         * Only a literal space is checked here, so a tab right after the `@` still gives a
         * trigger.
         */
        if (q.length > 40 || '\n' in q || q.startsWith(" ")) return null
        return Trigger(i, q)
    }

    /**
     * Replace filter-grammar characters and `%`/`_` wildcards with spaces so user input can't
     * break out of the filter, then collapse runs of whitespace.
     */
    fun sanitize(q: String): String {
        val cleaned =
            q.map { c -> if (c in ",()\"'\\%_") ' ' else c }.joinToString("")
        // The string is split on whitespace and rejoined, so "O Neil  x y " becomes "O Neil x y".
        return cleaned.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Prefix-match hits first, then by name-position, then by shorter name. */
    fun rank(hits: List<AgentMentionHit>, q: String): List<AgentMentionHit> {
        val lc = q.lowercase()
        return hits.sortedWith(
            compareBy<AgentMentionHit>({ !it.prefix }, { val i = it.name.lowercase().indexOf(lc); if (i < 0) 99 else i }, { it.name.length }),
        )
    }

    /**
     * One searchable record type for `@` mentions: [run] queries rows for a wildcard pattern,
     * [map] names and links every row (null skips it).
     */
    private class Spec(
        val type: String,
        val label: String,
        val run: suspend (wc: String) -> List<JsonObject>,
        val map: (JsonObject) -> Mapped?,
    )

    /** The [AgentMentionHit] fields a [Spec] derives from one row. */
    private data class Mapped(
        val name: String,
        val href: String,
        val subtitle: String?,
        val imageUrl: String?,
        val domain: String?,
    )

    /**
     * Build the per-type search specs: each spec's name used verbatim, a subtitle, and the
     * detail-route href. Pure; the queries are assembled per search from the sanitized term.
     */
    private fun specs(): List<Spec> = listOf(
        Spec("contact", "Person", { searchContacts(it) }, { r ->
            str(r, "name")?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
                Mapped(name, "/people/" + str(r, "id"), str(r, "job_title") ?: str(r, "email"), str(r, "image_url"), null)
            }
        }),
        Spec("company", "Company", { searchCompanies(it) }, { r ->
            str(r, "name")?.trim()?.takeIf { it.isNotEmpty() }?.let {
                // The domain is used both as the subtitle and as the hit's domain.
                Mapped(it, "/companies/" + str(r, "id"), str(r, "domain"), str(r, "logo_url"), str(r, "domain"))
            }
        }),
        simpleSpec("deal", "Deal", "deals", "id, name, stage", "name", { "/deals/$it" }, "stage"),
        simpleSpec("document", "Contract", "documents", "id, title, status", "title", { "/contracts/$it" }, "status"),
        // Docs in the trash are left out.
        Spec("doc", "Doc", { searchDocs(it) }, { r ->
            str(r, "title")?.trim()?.takeIf { it.isNotEmpty() }?.let { Mapped(it, "/docs/" + str(r, "id"), null, null, null) }
        }),
        Spec("ticket", "Ticket", { searchSupportTickets(it) }, { r ->
            str(r, "subject")?.trim()?.takeIf { it.isNotEmpty() }?.let {
                val num = int_(r, "ticket_number")
                // A ticket number, shown as "#12", takes priority over the stage.
                Mapped(it, "/tickets/" + str(r, "id"), num?.let { n -> "#$n" } ?: str(r, "stage"), null, null)
            }
        }),
        simpleSpec("task", "Task", "record_tasks", "id, title, task_type", "title", { "/tasks" }, "task_type"),
        simpleSpec("product", "Product", "products", "id, name, sku", "name", { "/products" }, "sku"),
        simpleSpec("sequence", "Sequence", "sequences", "id, name, status", "name", { "/sequences/$it" }, "status"),
        simpleSpec("job", "Job", "job_board_jobs", "id, title, company_name", "title", { "/jobs/$it" }, "company_name"),
    )

    /** A spec running one `ilike` filter on [nameKey] over [cols] of [table]. */
    private fun simpleSpec(
        type: String,
        label: String,
        table: String,
        cols: String,
        nameKey: String,
        href: (String) -> String,
        sub: String?,
    ) = Spec(type, label, { wc -> searchSimple(table, cols, nameKey, wc) }, { r ->
        str(r, nameKey)?.trim()?.takeIf { it.isNotEmpty() }?.let { Mapped(it, href(str(r, "id").orEmpty()), sub?.let { s -> str(r, s) }, null, null) }
    })

    /**
     * Search the mention record types: trim, require ≥ 2 chars, sanitize, then run every
     * type's prefix (`term%`) and contains (`%term%`) queries concurrently (per-query errors
     * are swallowed). Names get their whitespace collapsed, rows are deduped by id (prefix
     * wins), tagged with the prefix flag + `label · subtitle`, and ranked via [rank] capped at
     * [MAX_RESULTS].
     */
    suspend fun search(raw: String): List<AgentMentionHit> {
        val q = raw.trim()
        // The length is checked before sanitizing, so input like "%%" passes here and is caught on
        // the next check.
        if (q.length < 2) return emptyList()
        val term = sanitize(q)
        if (term.isEmpty()) return emptyList()
        // Query failures are absorbed per query, but an exception from a map step propagates and
        // cancels the sibling types.
        return coroutineScope {
            specs().map { spec ->
                async {
                    // Within a type the two queries run one after the other. Only different types
                    // run concurrently.
                    val prefix = runCatching { spec.run("$term%") }.getOrDefault(emptyList())
                    val contains = runCatching { spec.run("%$term%") }.getOrDefault(emptyList())
                    val seen = HashSet<String>()
                    buildList {
                        for ((rows, isPrefix) in listOf(prefix to true, contains to false)) {
                            for (r in rows) {
                                // Rows without an id are skipped before they are recorded in
                                // `seen`.
                                val id = str(r, "id") ?: continue
                                // `seen` is per spec and prefix rows are iterated first, so a row
                                // found by both queries keeps `prefix = true`. The same id under
                                // different types is kept, since hit ids carry the type.
                                if (!seen.add(id)) continue // prefix wins
                                // The id is already in `seen`, so a later row with the same id is
                                // skipped even when this one maps to null.
                                val m = spec.map(r) ?: continue
                                // The collapsed name is also the one `rank` uses for position and
                                // length.
                                val name = m.name.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
                                add(
                                    AgentMentionHit(
                                        id = "${spec.type}:$id",
                                        recordType = spec.type,
                                        label = spec.label,
                                        name = name,
                                        href = m.href,
                                        subtitle = m.subtitle?.let { "${spec.label} · $it" } ?: spec.label,
                                        imageUrl = m.imageUrl,
                                        domain = m.domain,
                                        prefix = isPrefix,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
                .awaitAll()
                .flatten()
        }.let { rank(it, q).take(MAX_RESULTS) }
    }
}
