/*
 * Builds and queries a set of normalized domains and company names that mark the workspace's own
 * side. fetch fills a fresh COwnIdentity from the profile and account emails, then, when a
 * workspace id is set, from the workspace row and up to 20 workspace entity rows read
 * concurrently. Values are stored only after normalizeDomain or normalizeName, and isOwn
 * normalizes its inputs the same way, so lookups compare like with like.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The workspace's own identity (domains + company names): the domains of the
 * profile and account emails, the workspace domain, and the workspace
 * entities' names, legal names and websites.
 */
class COwnIdentity(
    val domains: MutableSet<String> = mutableSetOf(),
    val names: MutableSet<String> = mutableSetOf(),
) {
    /**
     * A usable domain decides the answer alone: a matching name with a non-matching domain gives
     * false, because the name is consulted only when the domain normalizes to null.
     */
    fun isOwn(name: String?, domain: String?): Boolean {
        val dom = normalizeDomain(domain)
        if (dom != null) return dom in domains
        val nm = normalizeName(name) ?: return false
        return nm in names
    }

    companion object {
        private val legalSuffixes = setOf(
            "inc", "llc", "ltd", "limited", "corp", "corporation", "co", "company",
            "gmbh", "ag", "bv", "nv", "sa", "sas", "srl", "spa", "ab", "as", "oy",
            "plc", "pty", "pte", "kk", "sarl", "holdings", "group",
        )

        /** Lowercased, '.', ',' and '&' turned into spaces, trailing legal
         * suffixes peeled. */
        fun normalizeName(value: String?): String? {
            if (value == null) return null
            var parts = value.lowercase()
                .replace(Regex("[.,&]"), " ")
                .split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .toMutableList()
            // Peels suffixes from the end but keeps at least one word: "Acme Holdings, Inc."
            // becomes [acme, holdings, inc] and then "acme", while "Group Inc." stops at "group".
            while (parts.size > 1 && parts.last() in legalSuffixes) parts.removeAt(parts.size - 1)
            val s = parts.joinToString(" ")
            return s.ifEmpty { null }
        }

        /** Accepts a domain or an email address; returns the email's company
         * domain or the base domain. */
        fun normalizeDomain(value: String?): String? {
            // Null, empty or whitespace-only input yields null, which makes isOwn fall back to the
            // name.
            val v = value?.trim()?.ifEmpty { null } ?: return null
            return if ("@" in v) CDomain.company(v) else CDomain.base(v)
        }

        suspend fun fetch(): COwnIdentity {
            val id = COwnIdentity()
            listOf(AppSession.profile.value?.email, CAPI.me().email)
                .mapNotNull { normalizeDomain(it) }
                .forEach { id.domains.add(it) }
            // Without a workspace id the result holds only the email domains and no names.
            val workspaceId = AppSession.workspaceId ?: return id
            coroutineScope {
                val domJob = async {
                    // runCatching turns a failed query into an empty list, so one failing read
                    // aborts neither the other read nor the whole fetch.
                    runCatching {
                        CAPI.rows(Db.from("workspaces").select("domain").eq("id", workspaceId).limit(1))
                    }.getOrDefault(emptyList())
                }
                val entJob = async {
                    runCatching {
                        CAPI.rows(Db.from("workspace_entities")
                            .select("name, legal_company_name, website")
                            .eq("workspace_id", workspaceId)
                            .limit(20))
                    }.getOrDefault(emptyList())
                }
                // Only the first row's domain is used, and a missing or unnormalizable value adds
                // nothing.
                domJob.await().firstOrNull()
                    ?.let { it["domain"].text }
                    ?.let { normalizeDomain(it) }
                    ?.let(id.domains::add)
                entJob.await().forEach { row ->
                    normalizeDomain(row["website"].text)?.let(id.domains::add)
                    listOf(
                        row["legal_company_name"].text,
                        row["name"].text,
                    ).forEach { n -> normalizeName(n)?.let(id.names::add) }
                }
            }
            return id
        }
    }
}
