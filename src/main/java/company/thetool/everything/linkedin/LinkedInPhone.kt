package company.thetool.everything.linkedin

import company.thetool.everything.data.Db
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * This phone as a LinkedIn client: Voyager calls made with the cookies captured at sign-in
 * ([LinkedInCookies]) through [LinkedInProxy], and the account-level actions built on them
 * (connect, message, enrich).
 */
object LinkedInPhone {

    /** A failure whose message is meant for the user. */
    class Failure(message: String) : Exception(message)

    /** One LinkedIn response: [json] is the parsed body (null when it isn't JSON), [text] the raw body. */
    data class Response(
        val ok: Boolean,
        val status: Int,
        val json: Any?,
        val text: String,
        val error: String?,
    ) {
        /** The response as a tunnel result: `{ok, status, data, error}`. */
        val bridge: JSONObject
            get() = LinkedInJs.obj("ok" to ok, "status" to status, "data" to (json ?: text.ifEmpty { null }),
                "error" to error)

        companion object {
            fun of(r: LinkedInProxy.Response): Response {
                // Status 0 means no HTTP answer; the proxy's body then only carries its error text.
                if (r.status == 0) {
                    val message = runCatching { JSONObject(r.data).optString("error") }.getOrNull()
                    return Response(false, 0, null, "", message?.ifEmpty { null } ?: "Network error")
                }
                val json = parse(r.data)
                val error = if (r.ok) null else LinkedInJs.nonEmptyString(LinkedInJs.get(json, "message"))
                    ?: LinkedInJs.nonEmptyString(LinkedInJs.get(json, "error"))
                return Response(r.ok, r.status, json, r.data, error)
            }

            private fun parse(text: String): Any? {
                val t = text.trim()
                if (!t.startsWith("{") && !t.startsWith("[")) return null
                return runCatching { JSONTokener(t).nextValue() }.getOrNull()
                    ?.takeIf { it is JSONObject || it is JSONArray }
            }
        }
    }

    private const val NO_COOKIES = "No LinkedIn cookies on this phone"

    /** Whether this phone holds a LinkedIn session cookie. */
    fun isConnected(): Boolean = LinkedInCookies.liAt() != null

    /** One Voyager request with the phone's session. A 401 marks the session expired. */
    suspend fun call(r: LinkedInVoyager.Request): Response {
        val liAt = LinkedInCookies.liAt() ?: return Response(false, 0, null, "", NO_COOKIES)
        var csrf = LinkedInCookies.header()?.let { LinkedInProxy.jsessionId(it) }
        // No JSESSIONID yet: one handshake fetches it into the jar.
        if (csrf == null) csrf = runCatching { LinkedInProxy.freshSession(liAt) }.getOrDefault("")
        val res = LinkedInProxy.execute(
            LinkedInProxy.ProxyRequest(
                url = r.url,
                method = r.method,
                body = r.body,
                liAt = liAt,
                csrfToken = csrf,
                contentType = r.contentType,
                headers = r.headers,
                cookieHeader = LinkedInCookies.header(),
                binaryBody = r.binaryBody,
            ),
        )
        if (res.status == 401) LinkedInSession.noteExpired()
        return Response.of(res)
    }

    /** A write (post, react, message...): paced by [Pacer], then sent like [call]. */
    suspend fun write(r: LinkedInVoyager.Request): Response {
        Pacer.beforeWrite()
        return call(r)
    }

    /** Keeps writes from this phone at least [GAP_MS] apart, so LinkedIn sees a human pace. */
    object Pacer {
        const val GAP_MS = 1_500L
        private val lock = Mutex()
        private var last = 0L

        suspend fun beforeWrite() = lock.withLock {
            val wait = last + GAP_MS - System.currentTimeMillis()
            if (wait > 0) delay(wait)
            last = System.currentTimeMillis()
        }
    }

    // ── Account ──────────────────────────────────────────────────────────

    /** The signed-in account's mailbox URN: from the known account, else read from `me`. */
    suspend fun mailboxUrn(): String? {
        LinkedInSession.account.value?.mailboxUrn?.let { return it }
        if (!isConnected()) return null
        val me = call(LinkedInVoyager.me())
        return if (me.ok) LinkedInVoyager.mailboxUrn(me.json) else null
    }

    /**
     * Whether the workspace lets this LinkedIn account send and sync messages. As with the inbox
     * sync, only an explicit `allowed: false` refuses.
     */
    suspend fun sendAllowed(mailboxUrn: String): Boolean {
        val r = LinkedInAppApi.call("POST", "/api/linkedin/messaging/sync-account", mapOf("mailboxUrn" to mailboxUrn))
        return !(r.ok && r.obj?.opt("allowed") == false)
    }

    /** fsd_profile URN of a /in/ profile URL; null when it can't be resolved. */
    suspend fun resolveProfileUrn(linkedinUrl: String?): String? {
        val vanity = LinkedInVoyager.vanity(linkedinUrl) ?: return null
        // An /in/ACoAA... URL already carries the profile id.
        if (vanity.matches(Regex("^ACoA[A-Za-z0-9_-]+$"))) return "urn:li:fsd_profile:$vanity"
        val r = call(LinkedInVoyager.profileByVanity(vanity))
        if (!r.ok) return null
        return LinkedInVoyager.extractProfileUrn(r.json, vanity) ?: LinkedInVoyager.firstProfileUrn(r.json)
    }

    /** A stored URN or bare profile id as an fsd_profile URN; other URN kinds pass unchanged. */
    private fun profileUrn(raw: String?): String? {
        val v = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return if (v.startsWith("urn:li:")) v else "urn:li:fsd_profile:$v"
    }

    // ── Actions ──────────────────────────────────────────────────────────

    /** Sends a connection request to [profileUrn], or to the profile at [linkedinUrl]. */
    suspend fun connect(profileUrn: String?, linkedinUrl: String?, note: String?): LinkedInVoyager.ConnectOutcome {
        if (!isConnected()) return LinkedInVoyager.ConnectOutcome.Failed(NO_COOKIES)
        val urn = profileUrn(profileUrn)?.takeIf { it.startsWith("urn:li:fsd_profile:") }
            ?: resolveProfileUrn(linkedinUrl)
            ?: return LinkedInVoyager.ConnectOutcome.Failed("Could not resolve profile URN from ${linkedinUrl ?: ""}")
        val r = write(LinkedInVoyager.connect(urn, note))
        return LinkedInVoyager.connectOutcome(r.status, r.json, r.error)
    }

    /**
     * Sends [text] into the conversation [conversationId], or to [recipientUrn] when there is
     * none. Returns the mailbox URN it went out through.
     */
    suspend fun sendMessage(text: String, conversationId: String?, recipientUrn: String?): String {
        if (!isConnected()) throw Failure(NO_COOKIES)
        val mailbox = mailboxUrn() ?: throw Failure("Could not resolve mailbox URN")
        if (!sendAllowed(mailbox)) {
            throw Failure("This phone is signed in to a LinkedIn account that isn't enabled for messaging in everything. Sign in with your synced account, or allow this one under Settings > LinkedIn.")
        }
        val conversationUrn = conversationId?.takeIf { it.isNotEmpty() }?.let { LinkedInVoyager.conversationUrn(it, mailbox) }
        val recipient = profileUrn(recipientUrn)
        if (conversationUrn == null && recipient == null) throw Failure("No conversation or recipient to send to")
        val r = write(LinkedInVoyager.createMessage(text, mailbox, conversationUrn, recipient))
        if (!r.ok) throw Failure(r.error ?: "HTTP ${r.status}")
        return mailbox
    }

    /**
     * After a connect, stores the canonical fsd_profile URN on the record when its saved
     * [oldUrn] is another form (a bare id, a member or Sales Navigator URN).
     */
    suspend fun learnRecipientUrn(entityType: String, id: String, oldUrn: String) {
        if (oldUrn.startsWith("urn:li:fsd_profile:")) return
        val learned = if (oldUrn.matches(Regex("^ACoA[A-Za-z0-9_-]+$"))) {
            "urn:li:fsd_profile:$oldUrn"
        } else {
            val r = call(LinkedInVoyager.profileByUrn(profileUrn(oldUrn) ?: return, "https://www.linkedin.com/feed/"))
            if (!r.ok) return
            LinkedInVoyager.firstProfileUrn(r.json) ?: return
        }
        if (learned == oldUrn) return
        val table = if (entityType == "company" || entityType == "companies") "companies" else "contacts"
        Db.from(table).update(mapOf("linkedin_urn" to learned)).eq("id", id).execute()
    }

    /**
     * A company's records: the REST company (`companyJson`), the Dash company
     * (`companyDashJson`) and its numeric id. [identifierType] is company_numeric, company_urn or
     * company_vanity.
     */
    suspend fun fetchCompanyEnrich(identifierType: String, identifierValue: String): JSONObject {
        val out = LinkedInJs.obj("identifierType" to identifierType, "identifierValue" to identifierValue)
        var numeric: String? = null
        var vanity: String? = null
        when (identifierType) {
            "company_numeric", "company_urn" -> numeric = LinkedInVoyager.firstMatch(identifierValue, "(\\d+)\\)?$")
            else -> vanity = identifierValue.trim().trim('/').ifEmpty { null }
        }
        if (numeric == null && vanity != null) {
            val byVanity = call(LinkedInVoyager.companyByVanity(vanity))
            if (byVanity.ok) numeric = LinkedInVoyager.companyUrn(byVanity.json)
                ?.let { LinkedInVoyager.firstMatch(it, "fsd_company:(\\d+)") }
        }
        if (numeric != null) {
            val company = call(LinkedInVoyager.companyById(numeric, vanity ?: numeric))
            if (company.ok && company.json != null) {
                out.put("companyJson", company.json)
                if (vanity == null) vanity = LinkedInVoyager.universalName(company.json)
            }
            out.put("companyNumericId", numeric)
        }
        if (vanity != null) {
            val dash = call(LinkedInVoyager.companyDash(vanity))
            if (dash.ok && dash.json != null) out.put("companyDashJson", dash.json)
        }
        return out
    }

    /**
     * Enriches a record from LinkedIn on this phone and hands the raw result to the app, which
     * saves the fields. [entity] is "person" or "company". Throws [Failure] when nothing is found
     * or the result can't be saved.
     */
    suspend fun enrich(entity: String, id: String, identifierType: String, identifierValue: String, trustIdentity: Boolean) {
        if (!isConnected()) throw Failure(NO_COOKIES)
        val person = entity == "person"
        val result = if (person) coroutineScope { fetchPersonEnrich(identifierType, identifierValue) }
        else fetchCompanyEnrich(identifierType, identifierValue)
        val found = if (person) result.opt("profileJson").let { it != null && it != JSONObject.NULL }
        else result.has("companyJson") || result.has("companyDashJson")
        if (!found) throw Failure("LinkedIn returned no ${if (person) "profile" else "company"} for this record")
        val table = if (person) "contacts" else "companies"
        val saved = LinkedInAppApi.call(
            "POST",
            "/api/$table/${LinkedInVoyager.encodeURIComponent(id)}/linkedin-enrichment",
            LinkedInJs.obj("trustIdentity" to trustIdentity, "result" to result),
        )
        if (!saved.ok) throw Failure("Could not save the LinkedIn data (HTTP ${saved.status})")
    }
}
