package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Toasts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

class RecordDetailModel(
    val entity: RecordEntity,
    val id: String,
    internal val svc: RecordsService,
) : RecordOptionEditor {

    suspend fun findEmail(silent: Boolean) {
        if (emailFinding) return
        emailFinding = true
        try {
            // Lowercased so the comparison below ignores case; only rows marked valid count as
            // already known.
            val known = emails.filter { it.text("email_status") == "valid" }
                .mapNotNull { it.text("email")?.lowercase() }.toSet()
            val resp = svc.post("/api/enrich-email", mapOf("contactId" to id)) as? JsonObject
            resp?.text("email")?.takeIf { resp?.flag("success") == true }?.let { found ->
                landFoundEmail(found)
                return
            }
            if (resp == null || !resp.flag("pending")) {
                if (!silent) when (resp?.text("reason")) {
                    "no_name" -> Toasts.error("Add a last name first, the search builds addresses from it.")
                    "no_domain" -> Toasts.error("Set this person's company first, the search needs a domain.")
                    else -> Toasts.error("No email found for this person.")
                }
                return
            }
            // The search is still pending; poll for an email row that was not known before.
            repeat(30) {
                // 30 polls 3000 ms apart give up after about 90 seconds.
                delay(3000)
                val found = safe { rows(this) }.orEmpty()
                    .mapNotNull { it.text("email") }
                    .firstOrNull { it.lowercase() !in known }
                if (found != null) {
                    landFoundEmail(found)
                    return
                }
            }
            if (!silent) Toasts.error("No email found for this person.")
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled search stops instead of being reported as a
            // failed lookup.
            if (e is CancellationException) throw e
            // Background searches fail quietly.
            if (!silent) Toasts.error(e.message?.ifEmpty { null } ?: "Lookup failed")
        } finally {
            // Runs on every exit, including early returns and cancellation, so a later search is
            // never blocked by a stale flag.
            emailFinding = false
        }
    }

    // Reload emails, put the fresh row (or a patched copy) on the record, and toast the find.
    private suspend fun landFoundEmail(email: String) {
        val row = safe { svc.row(Db.from(entity.table).select("*").eq("id", id)) }
        reloadEmails()
        // If the reload fails, the cached record is patched; with no cached record it stays null.
        record = row ?: record?.with("email" to email, "email_status" to "valid")
        Toasts.show("Found email: $email")
    }

    // True when the record has both a first and a last name.
    private val canSearchForEmail: Boolean
        get() {
            val r = record ?: return false
            val parts = (r.text("name") ?: "").split(' ').filter { it.isNotEmpty() }
            val first = r.text("first_name") ?: parts.firstOrNull()
            // A single-word name gives no last name.
            val last = r.text("last_name") ?: if (parts.size > 1) parts.last() else null
            return !first.isNullOrEmpty() && !last.isNullOrEmpty()
        }

    // Once a full surname replaces an empty or initial-only last name, search for the email quietly.
    private suspend fun chaseEmailIfSurnameLanded(previousLast: String?) {
        if (entity != RecordEntity.Person) return
        if (!record?.text("email").isNullOrEmpty()) return
        val cur = record?.text("last_name").orEmpty().trim()
        val prev = previousLast.orEmpty().trim()
        // For example, previous "J." and current "Jones" searches; previous "Smith" or current "J"
        // does not.
        if (cur.isEmpty() || looksLikeInitial(cur) || (prev.isNotEmpty() && !looksLikeInitial(prev))) return
        if (canSearchForEmail) findEmail(silent = true)
    }

    companion object {
        /**
         * "J" and "J." count as initials; "Jo" does not.
         */
        fun looksLikeInitial(name: String): Boolean =
            name.length == 1 || (name.length == 2 && name.endsWith("."))
    }
}
