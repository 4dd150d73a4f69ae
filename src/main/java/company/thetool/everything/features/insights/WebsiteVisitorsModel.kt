/*
 * Loads website-visitor insights into Compose state: a list of recent visitors, a ranked intent
 * list, and a few recently contacted people for anonymous high-intent companies. load runs the
 * queries, scores rows with decayed and calls likelyPeople once per qualifying company, then sets
 * every field together. Only load writes the state fields, because their setters are private. The
 * intent and likely-people queries fall back to empty lists on error, but a failed visitor query
 * sets failure and leaves earlier data in place.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.Db
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.pow

class WebsiteVisitorsModel {
    var visitors by mutableStateOf<List<J>>(emptyList())
        private set
    /// Visitors with intent, ranked by current (decayed) score, descending.
    var intent by mutableStateOf<List<Pair<J, Double>>>(emptyList())
        private set
    /// Companies with intent and no identified contact → recently-active employees.
    var likely by mutableStateOf<Map<String, List<LikelyPerson>>>(emptyMap())
        private set
    /**
     * Becomes true when a load call finishes, whether it succeeded or failed.
     */
    var loaded by mutableStateOf(false)
        private set
    /**
     * Holds the message of the last failed load, or a fallback text when the exception has none;
     * load clears it on success.
     */
    var failure by mutableStateOf<String?>(null)
        private set

    suspend fun load() {
        try {
            // Gets the newest 200 visitors with their joined contact, company and resolved
            // company; an exception here skips to the catch block.
            val visitorRows = InsightService.rows(
                Db.from("website_visitors")
                    .select("""
                    id, contact_id, company_id, first_seen_at, last_seen_at,
                    session_count, page_view_count,
                    last_referrer, last_landing_path, last_utm_source, last_utm_campaign,
                    resolved_org_name, resolved_kind, resolved_company_id,
                    contact:contacts!website_visitors_contact_id_fkey(id, name, email, image_url, company_id),
                    company:companies!website_visitors_company_id_fkey(id, name, logo_url, website_url),
                    resolved_company:companies!website_visitors_resolved_company_id_fkey(id, name, logo_url, domain)
                    """)
                    .order("last_seen_at", ascending = false)
                    .limit(200),
            )
            // Visitor intent: surface anyone with intent or an identified
            // company, ranked by current decayed score.
            val rows = runCatching {
                // Only non-bot rows with a positive score or a resolved company are fetched,
                // newest intent update first, at most 100; runCatching turns any error into an
                // empty list.
                InsightService.rows(
                    Db.from("website_visitors")
                        .select("""
                        id, contact_id, resolved_company_id, resolved_org_name, resolved_kind,
                        intent_score, intent_updated_at, last_seen_at, last_landing_path, page_view_count,
                        contact:contacts!website_visitors_contact_id_fkey(id, name, email, image_url),
                        resolved_company:companies!website_visitors_resolved_company_id_fkey(id, name, logo_url, domain)
                        """)
                        .eq("is_bot", false)
                        .or("intent_score.gt.0,resolved_company_id.not.is.null")
                        .order("intent_updated_at", ascending = false, false)
                        .limit(100),
                )
            }.getOrElse { emptyList() }
            // When intent_updated_at is missing, last_seen_at is the decay date. The filter drops
            // rows that have a score but neither a contact nor a company. Only the top 8 by
            // decayed score are kept, and rows with a zero score sort last at 0.0.
            val ranked = rows
                .map { it to decayed(it["intent_score"].num, it["intent_updated_at"].date ?: it["last_seen_at"].date) }
                .filter { !it.first["contact_id"].isNull || !it.first["resolved_company_id"].isNull }
                .sortedByDescending { it.second }
                .take(8)
            // "Likely people" is derived from the ranked intent list: an
            // anonymous high-intent visit → people recently active at that
            // company, so it can name *who* likely viewed.
            val likelyByCompany = LinkedHashMap<String, List<LikelyPerson>>()
            // Only ranked rows without a contact_id but with a resolved company get a lookup.
            // containsKey queries each company once, and LinkedHashMap keeps the ranking order.
            for ((v, _) in ranked) {
                if (!v["contact_id"].isNull) continue
                val companyId = v["resolved_company_id"].text ?: continue
                if (!likelyByCompany.containsKey(companyId)) likelyByCompany[companyId] = likelyPeople(companyId)
            }
            // All fields are assigned only after every query has finished, so observers never see
            // a mix of old and new results.
            visitors = visitorRows
            intent = ranked
            likely = likelyByCompany
            failure = null
        } catch (e: Exception) {
            failure = e.message ?: "Something went wrong"
        }
        loaded = true
    }

    companion object {
        /// `score × 0.5^(weeksSince(last))`.
        fun decayed(raw: Double, last: java.time.Instant?, now: java.time.Instant = java.time.Instant.now()): Double {
            // A zero score or a missing timestamp gives 0.0, whatever its age.
            if (raw == 0.0 || last == null) return 0.0
            // Weeks are fractional, at 604,800 seconds each, and clamped at zero so a future
            // timestamp cannot raise the score above raw. Example: raw 40 last updated 14 days ago
            // gives weeks 2, so 40 × 0.25 = 10.
            val weeks = maxOf(0.0, (now.epochSecond - last.epochSecond) / 604_800.0)
            return raw * 0.5.pow(weeks)
        }

        /// Recently-active contacts at a company. Map the company's contacts,
        /// then the newest engagement/outreach activity scoped to them, filtered
        /// on the company's own contact list. First activity per contact wins
        /// (rows are newest-first); top 3.
        suspend fun likelyPeople(companyId: String): List<LikelyPerson> {
            val contacts = runCatching {
                InsightService.rows(
                    Db.from("contacts").select("id, name, email, job_title").eq("company_id", companyId).limit(50),
                )
            }.getOrElse { emptyList() }
            // With no contacts there is nothing to match activity to, so the activity query is
            // skipped.
            if (contacts.isEmpty()) return emptyList()

            // The activity window is the last 14 days, written as an ISO-8601 UTC string for the
            // gte filter.
            val cutoff = DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.now().minusSeconds(14 * 86_400L))
            val actions = listOf(
                "email_sent", "email_opened", "email_clicked", "sequence_enrolled",
                "sequence_step_executed", "whatsapp_sent", "imessage_sent", "sms_sent", "call_initiated",
            )
            val ids = contacts.mapNotNull { it["id"].text }
            val acts = runCatching {
                InsightService.rows(
                    Db.from("activity_logs")
                        .select("entity_id, action, created_at")
                        .eq("entity_type", "contact")
                        .`in`("entity_id", ids)
                        .`in`("action", actions)
                        .gte("created_at", cutoff)
                        .order("created_at", ascending = false)
                        .limit(200),
                )
            }.getOrElse { emptyList() }

            // Activity comes newest-first, so the first row seen for a contact is its latest
            // action and later rows are ignored.
            val newest = LinkedHashMap<String, Pair<String, String>>() // contactId → (createdAt, action)
            for (a in acts) {
                val cid = a["entity_id"].text ?: continue
                if (cid !in newest) newest[cid] = a["created_at"].str to a["action"].str
            }
            val now = java.time.Instant.now()
            return contacts.mapNotNull { c ->
                val cid = c["id"].text ?: return@mapNotNull null
                val (createdAt, action) = newest[cid] ?: return@mapNotNull null
                // A timestamp that cannot be parsed counts as now and shows as "today".
                val d = InsightDate.parse(createdAt) ?: now
                // Integer division gives whole days: 36 hours ago becomes 1, shown as "yesterday",
                // and 0 or negative becomes "today".
                val days = ((now.epochSecond - d.epochSecond) / 86_400).toInt()
                val ago = if (days <= 0) "today" else if (days == 1) "yesterday" else "${days}d ago"
                // The name falls back to the email. The sort compares the raw createdAt strings
                // newest-first and keeps three people.
                Triple(LikelyPerson(cid, c["name"].text ?: c["email"].str, "${InsightFormat.words(action)} $ago"), createdAt, 0)
            }.sortedByDescending { it.second }.take(3).map { it.first }
        }
    }
}
