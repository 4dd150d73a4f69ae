package company.thetool.everything.linkedin

import company.thetool.everything.arr
import company.thetool.everything.jsonArrayOf
import company.thetool.everything.jsonOf
import company.thetool.everything.obj
import company.thetool.everything.objects
import company.thetool.everything.str
import java.net.URLDecoder
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builders for LinkedIn Voyager API requests and parsers for its responses.
 *
 * Every builder returns a [Request] describing the HTTP call; nothing here
 * performs I/O. Parsers take already-decoded `org.json` values (JSONObject /
 * JSONArray / String / Number).
 */
object LinkedInVoyager {

    const val API = "https://www.linkedin.com/voyager/api"
    const val COMPANY_REST = "$API/organization/companies"
    const val GRAPHQL = "$API/graphql"

    const val DROP_HEADER = ""

    /** Maps UI reaction names (and the API names themselves) to the reaction
     * types the Voyager API expects. */
    private val reactionApiName: Map<String, String> = mapOf(
        "LIKE" to "LIKE",
        "CELEBRATE" to "PRAISE",
        "SUPPORT" to "APPRECIATION",
        "LOVE" to "EMPATHY",
        "INSIGHTFUL" to "INTEREST",
        "FUNNY" to "ENTERTAINMENT",
        "PRAISE" to "PRAISE",
        "ENTERTAINMENT" to "ENTERTAINMENT",
        "EMPATHY" to "EMPATHY",
        "INTEREST" to "INTEREST",
        "APPRECIATION" to "APPRECIATION",
        "MAYBE" to "MAYBE",
    )

    /** Encodes `s` the way JavaScript's `encodeURIComponent` does: escape each
     * UTF-8 byte not in the unreserved set `A-Z a-z 0-9 - _ . ! ~ * ' ( )`. */
    fun encodeURIComponent(s: String): String {
        val sb = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Masking undoes sign extension: the byte -61 becomes 195, which formats as "C3".
            val code = b.toInt() and 0xFF
            val c = code.toChar()
            // Kotlin's Byte is signed, so only ASCII bytes are non-negative; a multi-byte UTF-8
            // character is always escaped byte by byte, e.g. "é" (C3 A9) becomes "%C3%A9".
            if (b >= 0 && UNRESERVED.indexOf(c) >= 0) {
                sb.append(c)
            } else {
                // Escapes are two uppercase hex digits per byte, e.g. a space becomes "%20" and
                // ':' becomes "%3A".
                sb.append('%').append(String.format("%02X", code))
            }
        }
        return sb.toString()
    }

    private const val UNRESERVED =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()"

    /** Encodes for use inside a Rest.li parameter list (graphql `variables=(...)`),
     * where parentheses must be escaped as well. */
    fun restli(s: String): String =
        encodeURIComponent(s).replace("(", "%28").replace(")", "%29")

    /** Decodes a public identifier that may carry %XX sequences. '+' is escaped
     * first so it survives the decode as a literal '+'. Malformed sequences
     * fall back to the trimmed input. */
    fun decodeVanity(v: String): String = try {
        // URLDecoder turns '+' into a space, so it is escaped first; "a+b%2D" decodes to "a+b-". A
        // malformed escape such as a trailing "50%" throws, and the trimmed input is kept.
        URLDecoder.decode(v.trim().replace("+", "%2B"), "UTF-8")
    } catch (e: Exception) {
        v.trim()
    }

    /** A vanity ready to embed in a query param: decoded, then re-encoded. */
    fun vanityParam(v: String): String = encodeURIComponent(decodeVanity(v))

    /** Two vanities are the same person iff they match once both are decoded
     * (case-insensitive). */
    fun vanitiesEqual(a: String?, b: String?): Boolean {
        // A null or empty vanity never matches anything, not even another null or empty one.
        if (a.isNullOrEmpty() || b.isNullOrEmpty()) return false
        return decodeVanity(a).lowercase() == decodeVanity(b).lowercase()
    }

    /**
     * The slug ends at the first '/', '?' or '#', and the host match ignores case. For example
     * ".../in/some%2Dslug/?x=1" gives "some-slug". A slug that decodes to "" yields null.
     */
    fun vanity(fromProfileUrl: String?): String? {
        if (fromProfileUrl == null) return null
        // decode the /in/<slug> %XX sequences to the plain vanity
        val raw = firstMatch(fromProfileUrl, "linkedin\\.com/in/([^/?#]+)", ignoreCase = true)
            ?.trimEnd('/') ?: return null
        val decoded = decodeVanity(raw)
        return decoded.ifEmpty { null }
    }

    /** A fresh lowercase random UUID used as a message's originToken. */
    fun originToken(): String = UUID.randomUUID().toString().lowercase()

    /** 8 random bytes hex (16 chars) — the trackingId for messaging. */
    fun trackingId(): String = (0 until 8).joinToString("") {
        "%02x".format(Random.nextInt(256))
    }

    // ── Self / account ────────────────────────────────────────────────────

    fun me(): Request = Request("$API/me")

    /** The authed account's messaging mailbox URN (urn:li:fsd_profile:...),
     * taken from the account profile in the `me` response's `included` array,
     * falling back to `plainId`. null when unreadable. */
    fun mailboxUrn(fromMe: Any?): String? {
        val me = fromMe as? JSONObject
        val items = included(fromMe)
        // A miniProfile id is reused as the fsd_profile id. "urn:li:fs_miniProfile:AbC" becomes
        // "urn:li:fsd_profile:AbC". The lookups run in order, and the first one that yields a
        // value wins.
        items.firstOrNull { str(it, "\$type") == "com.linkedin.voyager.identity.shared.MiniProfile" }
            ?.let { str(it, "entityUrn") }
            ?.let { firstMatch(it, "urn:li:fs_miniProfile:([A-Za-z0-9_-]+)") }
            ?.let { return "urn:li:fsd_profile:$it" }

        // Otherwise the first fsd_profile entityUrn in the included array.
        items.mapNotNull { str(it, "entityUrn") }
            .firstOrNull { it.startsWith("urn:li:fsd_profile:") }
            ?.let { return it }

        // Then any MiniProfile-like type.
        items.firstOrNull { (str(it, "\$type") ?: "").contains("MiniProfile") }
            ?.let { str(it, "entityUrn") }
            ?.let { firstMatch(it, "urn:li:fs_miniProfile:([A-Za-z0-9_-]+)") }
            ?.let { return "urn:li:fsd_profile:$it" }

        // JSONObject.NULL is skipped so that it never becomes the text "null" inside the URN. A
        // numeric plainId is embedded through its string form.
        me?.opt("plainId")?.takeIf { it != JSONObject.NULL }?.let { return "urn:li:fsd_profile:$it" }
        return null
    }

    /** Identity of the authed account. */
    data class Account(
        val name: String,
        val headline: String?,
        val photoUrl: String?,
        val publicIdentifier: String?,
        val mailboxUrn: String?,
    )

    /** The account identity from the `me` response's `included` profile;
     * null when the account can't be determined. */
    fun account(fromMe: Any?): Account? {
        val items = included(fromMe)
        /**
         * Prefers any record whose type mentions MiniProfile, and otherwise takes the first record
         * that has a firstName.
         */
        val me = items.firstOrNull { (str(it, "\$type") ?: "").contains("MiniProfile") }
            ?: items.firstOrNull { it.has("firstName") }
            ?: return null
        val first = str(me, "firstName")?.trim()
        val last = str(me, "lastName")?.trim()
        /**
         * Both name parts are trimmed, and blank parts are dropped. A record with no usable first
         * or last name makes the whole account null.
         */
        val name = listOfNotNull(first, last).filter { it.isNotEmpty() }.joinToString(" ")
        if (name.isEmpty()) return null
        return Account(
            name = name,
            headline = str(me, "occupation"),
            photoUrl = imageUrl(me.opt("picture")),
            publicIdentifier = str(me, "publicIdentifier"),
            mailboxUrn = mailboxUrn(fromMe),
        )
    }

    // ── Profile resolution ────────────────────────────────────────────────

    fun profileByVanity(vanity: String, referer: Boolean = true): Request {
        // Decoding before encoding keeps an already-escaped slug from being escaped twice: "a%20b"
        // stays "a%20b" rather than becoming "a%2520b". The same encoded slug is used in the
        // Referer.
        val v = vanityParam(vanity)
        return Request(
            "$GRAPHQL?includeWebMetadata=true&variables=(vanityName:$v)" +
                "&queryId=${QueryId.PROFILE_BY_VANITY}",
            headers = if (referer)
                mapOf("Referer" to "https://www.linkedin.com/in/$v/") else emptyMap(),
        )
    }

    /** GraphQL profile view by fsd_profile URN. */
    fun profileByUrn(urn: String, referer: String): Request =
        Request(
            "$GRAPHQL?includeWebMetadata=true&variables=(profileUrn:${encodeURIComponent(urn)})" +
                "&queryId=${QueryId.PROFILE_BY_URN}",
            headers = mapOf("Referer" to referer),
        )

    /** profileComponents section fetch for the given section type. */
    fun profileSection(profileUrn: String, section: String): Request =
        Request(
            "$GRAPHQL?variables=(profileUrn:${encodeURIComponent(profileUrn)}," +
                "sectionType:$section,locale:en_US)&queryId=${QueryId.PROFILE_COMPONENTS}",
        )

    /** The first `fsd_profile:` entityUrn in a Voyager response's `included`
     * array. null if none. */
    fun firstProfileUrn(json: Any?): String? {
        return included(json)
            .mapNotNull { str(it, "entityUrn") }
            .firstOrNull { it.startsWith("urn:li:fsd_profile:") }
    }

    /** Whether the response's top-level `included` array holds a Profile
     * record that carries a first name. */
    fun hasProfileData(json: Any?): Boolean {
        // Unlike [included], this reads only the top-level array and never looks under `data`.
        val items = (json as? JSONObject)?.arr("included")?.objects() ?: emptyList()
        return items.any { isProfileType(it.opt("\$type")) && it.has("firstName") }
    }

    /** The Profile entityUrn from a profile graphql response: first from the
     * `data` modules' elements, then from a Profile record in `included`
     * matching [vanity]. When the vanity is an ACw member id or numeric, the
     * first Profile record is used. null when no Profile urn is found. */
    fun extractProfileUrn(json: Any?, vanity: String): String? {
        val root = json as? JSONObject
        // 1) data(.data).<identity/profile module>.elements[0]
        val d = root?.obj("data")
        // Some responses nest `data` twice. A single level is used when there is no inner one.
        val inner = d?.obj("data") ?: d
        if (inner != null) {
            val keys = inner.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val kl = k.lowercase()
                // Only keys whose lowercase name contains "identity" or "profile" are tried. The
                // first one that yields a URN is returned.
                if (!kl.contains("identity") && !kl.contains("profile")) continue
                val module = inner.optJSONObject(k) ?: continue
                // Elements may be a JSON array, in which case only index 0 is used, or a single
                // value. A module without them is skipped.
                val elements = module.opt("*elements") ?: module.opt("elements")
                    ?: module.opt("*element")
                val first = when (elements) {
                    is JSONArray -> elements.opt(0)
                    else -> elements
                }
                // A string element must already be a URN. An object element is read for its
                // entityUrn, and anything else moves on to the next key.
                if (first is String && first.startsWith("urn:li:")) return first
                if (first is JSONObject) str(first, "entityUrn")?.let { return it }
            }
        }
        // 2) Profile record in included[], matched by vanity.
        val profiles = included(json).filter {
            // A candidate needs a Profile or ProfileView type, an entityUrn and a firstName.
            isProfileType(it.opt("\$type")) && str(it, "entityUrn") != null && it.has("firstName")
        }
        profiles.firstOrNull { vanitiesEqual(str(it, "publicIdentifier"), vanity) }
            ?.let { return str(it, "entityUrn") }
        // An id-shaped slug (ACw member id or numeric) can't match a
        // publicIdentifier, so take the first Profile record instead.
        val looksLikeId = vanity.matches(Regex("^(ACw[A-Za-z0-9_-]+)$", RegexOption.IGNORE_CASE)) ||
            vanity.matches(Regex("^\\d+$"))
        // For an id-shaped slug, the first candidate's URN is returned, or null if there are no
        // candidates.
        if (looksLikeId) return profiles.firstOrNull()?.let { str(it, "entityUrn") }
        return null
    }

    // ── Company ───────────────────────────────────────────────────────────

    /** Distinct numeric ids of all urn:li:fsd_company:<id> references in the
     * given value's string form. */
    fun companyIds(inExperience: Any?): List<String> {
        // Any value works, since it is scanned through toString(). Ids keep their first-seen order
        // without duplicates: "...fsd_company:12...fsd_company:7...fsd_company:12" gives ["12",
        // "7"].
        val text = inExperience?.toString() ?: return emptyList()
        return Regex("urn:li:fsd_company:(\\d+)").findAll(text)
            .map { it.groupValues[1] }
            .distinct()
            .toList()
    }

    /** Company by vanity (universal name) via the organizationDashCompanies
     * graphql query. */
    fun companyByVanity(vanity: String): Request =
        Request(
            "$GRAPHQL?includeWebMetadata=true&variables=(universalName:$vanity)" +
                "&queryId=${QueryId.COMPANY_BY_VANITY}",
            headers = mapOf("Referer" to "https://www.linkedin.com/company/$vanity/"),
        )

    /** GraphQL Dash company record (organizationDashCompanies) by universal
     * name. */
    fun companyDash(vanity: String): Request =
        Request(
            "$GRAPHQL?variables=(universalName:$vanity)" +
                "&queryId=${QueryId.COMPANY_DASH_BY_VANITY}",
            headers = mapOf("Referer" to "https://www.linkedin.com/company/$vanity/about/"),
        )

    /** REST organization/companies record by numeric id. */
    fun companyById(id: String, refererKey: String): Request =
        Request(
            "$COMPANY_REST/$id",
            headers = mapOf("Referer" to "https://www.linkedin.com/company/$refererKey/"),
        )

    /** The company entity urn from a by-vanity response
     * (`data.data.organizationDashCompaniesByUniversalName.*elements[0]`). */
    fun companyUrn(fromVanityResponse: Any?): String? {
        val x = fromVanityResponse as? JSONObject
        val dash = x?.obj("data")?.obj("data")?.obj("organizationDashCompaniesByUniversalName")
        // Only a string at index 0 counts. An object or a missing element gives null.
        dash?.arr("*elements")?.opt(0)?.let { if (it is String) return it }
        return null
    }

    /** The canonical universal name (company vanity) from a company record,
     * read from its `data` object when present, else from the record itself. */
    fun universalName(fromCompany: Any?): String? {
        val x = fromCompany as? JSONObject ?: return null
        // The nested `data` object is preferred when it exists, even if it lacks universalName.
        return str(x.obj("data") ?: x, "universalName")
    }

    // ── Connect (invites) ────────────────────────────────────────────────
    // Response mapping (see connectOutcome):
    //   * HTTP 2xx                 -> Sent
    //   * HTTP 400 CANT_RESEND_YET -> AlreadySent
    //   * HTTP 410                 -> AlreadyConnected
    //   * HTTP 429                 -> Failed (rate limit)
    // The request body is `{invitee:{inviteeUnion:{memberProfile:<urn>}}}`
    // plus an optional `customMessage`.

    /** Send a connection request, with an optional note. */
    fun connect(profileUrn: String, note: String?): Request {
        val body = jsonOf("invitee" to mapOf("inviteeUnion" to mapOf("memberProfile" to profileUrn)))
        // The note is trimmed, and a blank note leaves out customMessage entirely rather than
        // sending it empty.
        note?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("customMessage", it) }
        return Request(
            "$API/voyagerRelationshipsDashMemberRelationships?action=verifyQuotaAndCreateV2" +
                "&decorationId=com.linkedin.voyager.dash.deco.relationships.InvitationCreationResultWithInvitee-2",
            method = "POST",
            body = body.toString(),
            contentType = "application/json; charset=UTF-8",
        )
    }

    /** Close a pending invitation by its id. */
    fun closeInvitation(id: String): Request =
        Request(
            "$API/voyagerRelationshipsDashInvitations?action=closeInvitations",
            method = "POST",
            body = jsonOf("invitationUrns" to listOf("urn:li:fsd_invitation:$id"))
                .toString(),
            contentType = "application/json; charset=UTF-8",
        )

    /** Why a connect attempt resolved the way it did. */
    sealed class ConnectOutcome {
        object Sent : ConnectOutcome()
        object AlreadySent : ConnectOutcome()
        object AlreadyConnected : ConnectOutcome()
        data class Failed(val message: String) : ConnectOutcome()
    }

    /** Map a connect attempt's HTTP status (and `data.code`) onto the outcome set. */
    fun connectOutcome(status: Int, json: Any?, error: String?): ConnectOutcome {
        // Any 2xx counts as sent before the body is looked at.
        if (status in 200..299) return ConnectOutcome.Sent
        val code = str((json as? JSONObject)?.obj("data"), "code")
        // CANT_RESEND_YET only counts on a 400. Any other 400 falls through to a Failed with
        // [error], or "HTTP 400" when [error] is null.
        if (status == 400 && code == "CANT_RESEND_YET") return ConnectOutcome.AlreadySent
        if (status == 410) return ConnectOutcome.AlreadyConnected
        if (status == 429) return ConnectOutcome.Failed(
            "Too many connection requests. Please wait.",
        )
        return ConnectOutcome.Failed(error ?: "HTTP $status")
    }

    // ── Invitations list / withdraw ───────────────────────────────────────

    /** Paginated invitation list: direction = "sent" -> sentInvitationViewsV2
     * (+invitationType=CONNECTION), otherwise invitationViews
     * (+includeInsights=false). */
    fun listInvitations(direction: String, start: Int, count: Int): Request =
        Request(
            if (direction == "sent")
                "$API/relationships/sentInvitationViewsV2" +
                    "?start=$start&count=$count&invitationType=CONNECTION&q=invitationType"
            else
                "$API/relationships/invitationViews" +
                    "?start=$start&count=$count&includeInsights=false&q=receivedInvitation",
        )

    /** Withdraw a sent connection request — body {invitationId,
     * isGenericInvitation, +invitationSharedSecret when known}. */
    fun withdrawInvitation(
        id: String,
        sharedSecret: String?,
    ): Request {
        val url = "$API/relationships/invitations/$id?action=withdraw"
        val body = jsonOf("invitationId" to id, "isGenericInvitation" to false)
            .also { if (!sharedSecret.isNullOrEmpty()) it.put("invitationSharedSecret", sharedSecret) }
        return Request(url, method = "POST", body = body.toString(),
            contentType = "application/json; charset=UTF-8")
    }

    /** Respond to a received connection request (POST
     * .../relationships/invitations/<id>?action=<action>). */
    fun respondToInvitation(
        id: String,
        sharedSecret: String?,
        action: String,
    ): Request =
        Request(
            "$API/relationships/invitations/$id?action=$action",
            method = "POST",
            body = jsonOf(
                "invitationId" to id,
                "invitationSharedSecret" to (sharedSecret ?: ""),
                "isGenericInvitation" to false,
            ).toString(),
            contentType = "application/json; charset=UTF-8",
        )

    /** Invitation rows joined to the counterparty identity from included[].
     * For "received" the counterparty is the inviter (falling back to the
     * invitee); otherwise the invitee (falling back to the inviter). Each row:
     * {entityUrn, invitationId, sharedSecret, sentTime, message,
     * inviteeProfileId, inviterProfileId, person:{name, publicIdentifier,
     * headline}, personProfileId}. */
    fun invitations(json: Any?, direction: String): JSONArray {
        val items = included(json)
        // Profiles are keyed by the ACo id taken from their entityUrn. A later record with the
        // same id replaces an earlier one.
        val people = HashMap<String, JSONObject>()
        for (item in items) {
            val urn = str(item, "entityUrn") ?: ""
            // Only miniProfile and fsd_profile records are kept as people. A profile URN with no
            // ACo id is skipped.
            if (!Regex("fs_miniProfile|fsd_profile").containsMatchIn(urn)) continue
            fun acoId(v: Any?): String? =
                (v as? String)?.let { firstMatch(it, "(ACo[A-Za-z0-9_-]+)") }
            val id = acoId(urn) ?: continue
            // Missing parts are dropped, so one part alone gives a single-word name. With neither
            // part, `name` is used.
            val name = listOfNotNull(str(item, "firstName"), str(item, "lastName"))
                .joinToString(" ")
                .ifEmpty { str(item, "name") }
            people[id] = jsonOf(
                "name" to name,
                "publicIdentifier" to str(item, "publicIdentifier"),
                "headline" to (str(item, "occupation") ?: str(item, "headline")),
            )
        }
        return JSONArray().apply {
            for (item in items) {
                val urn = str(item, "entityUrn") ?: ""
                // Invitation records are recognised by URN, ignoring case. The same included list
                // is read again for them.
                if (!Regex("relInvitation|fsd_invitation|fs_invitation", RegexOption.IGNORE_CASE)
                        .containsMatchIn(urn)) continue
                fun acoId(v: Any?): String? =
                    (v as? String)?.let { firstMatch(it, "(ACo[A-Za-z0-9_-]+)") }
                // An explicit member id wins over an ACo id extracted from a referenced URN.
                val to = str(item, "toMemberId") ?: acoId(item.opt("*toMember"))
                    ?: acoId(item.obj("invitee")?.opt("*miniProfile"))
                val from = str(item, "fromMemberId") ?: acoId(item.opt("*fromMember"))
                // The counterparty side follows [direction], and the other side is used when the
                // first is missing. With neither, person is null.
                val personalId = if (direction == "received") from ?: to else to ?: from
                val person = personalId?.let { people[it] }
                // invitationId is the trailing digits after the last ':'. A URN not ending in
                // digits gives null.
                put(jsonOf(
                    "entityUrn" to urn,
                    "invitationId" to firstMatch(urn, ":(\\d+)$"),
                    "sharedSecret" to item.opt("sharedSecret").takeUnless { it === JSONObject.NULL },
                    "sentTime" to item.opt("sentTime").takeUnless { it === JSONObject.NULL },
                    "message" to str(item, "message"),
                    "inviteeProfileId" to to, "inviterProfileId" to from,
                    "person" to person, "personProfileId" to personalId,
                ))
            }
        }
    }

    // ── Follow ────────────────────────────────────────────────────────────

    /** Follow/unfollow an entity by patching its `fsd_followingState` with
     * `{patch.$set.following:<bool>}`. */
    fun followingState(entityUrn: String, following: Boolean): Request {
        val body = jsonOf("patch" to mapOf("\$set" to mapOf("following" to following)))
        return Request(
            "$API/feed/dash/followingStates/" + restli("urn:li:fsd_followingState:$entityUrn"),
            method = "POST",
            body = body.toString(),
            contentType = "application/json; charset=UTF-8",
        )
    }

    // ── Messaging ─────────────────────────────────────────────────────────

    /** Canonicalize a conversation id to a msg_conversation URN. A full
     * msg_conversation URN is kept; a profile URN becomes
     * `urn:li:msg_conversation:(<profile>)`; anything else becomes
     * `urn:li:msg_conversation:(<mailbox>,<id>)`. */
    fun conversationUrn(id: String, mailboxUrn: String): String = when {
        // A full conversation URN is returned unchanged.
        id.startsWith("urn:li:msg_conversation:") -> id
        // A profile URN is wrapped alone: "urn:li:fsd_profile:X" becomes
        // "urn:li:msg_conversation:(urn:li:fsd_profile:X)". Any other id is paired with the
        // mailbox, e.g. "urn:li:msg_conversation:(<mailbox>,abc)".
        id.startsWith("urn:li:fsd_profile:") ||
            id.startsWith("urn:li:fs_miniProfile:") -> "urn:li:msg_conversation:($id)"
        else -> "urn:li:msg_conversation:($mailboxUrn,$id)"
    }

    /** Send a message via the voyagerMessagingDashMessengerMessages
     * createMessage action. With [conversationUrn] the message goes into that
     * conversation; otherwise [recipientUrn], when given, is sent as
     * hostRecipientUrns. */
    @Throws(JSONException::class)
    fun createMessage(
        text: String,
        mailboxUrn: String,
        conversationUrn: String? = null,
        recipientUrn: String? = null,
    ): Request {
        val message = jsonOf(
            "body" to mapOf("attributes" to emptyList<Any>(), "text" to text),
            "originToken" to originToken(),
            "renderContentUnions" to emptyList<Any>(),
        )
        // A new originToken and trackingId are drawn on each call, so two builds of the same
        // message differ.
        if (conversationUrn != null) {
            message.put("conversationUrn", conversationUrn)
        }
        val body = jsonOf(
            "message" to message,
            "mailboxUrn" to mailboxUrn,
            "trackingId" to trackingId(),
            "dedupeByClientGeneratedToken" to false,
        )
        // When both are given, the conversation wins and the recipient is not sent.
        if (recipientUrn != null && conversationUrn == null)
            body.put("hostRecipientUrns", jsonArrayOf(recipientUrn))
        return Request(
            "$API/voyagerMessagingDashMessengerMessages?action=createMessage",
            method = "POST",
            body = body.toString(),
            contentType = "application/json",
        )
    }

    // ── Feed engagement ───────────────────────────────────────────────────

    /** The API reaction type for [t]; LIKE when absent, [t] itself when unknown. */
    fun reactionName(t: String?): String =
        if (t.isNullOrEmpty()) "LIKE" else reactionApiName[t] ?: t

    /** Intent name such as `praiseUpdate` or `unlikeComment`. */
    fun reactionIntent(t: String?, isComment: Boolean, unreact: Boolean = false): String =
        (if (unreact) "un" else "") + reactionName(t).lowercase() + (if (isComment) "Comment" else "Update")

    /**
     * Both checks are needed, because ":fsd_comment:" does not contain ":comment:" (the text
     * before "comment:" is '_', not ':').
     */
    fun isCommentUrn(urn: String): Boolean =
        urn.contains(":fsd_comment:") || urn.contains(":comment:")

    /** Rewrites a comment URN to the `urn:li:comment:(activity:<id>,<comment>)`
     * form by following nested parent comment URNs (up to 8 levels) to the
     * activity. Returns the trimmed URN as is when it already names an
     * activity; null when no activity is found. */
    fun legacyCommentThreadUrn(urn: String): String? {
        // Splits at the first comma outside parentheses.
        fun splitTop(s: String): Pair<String, String>? {
            // Parentheses are tracked so that a comma inside a nested URN does not split it.
            // Without a top-level comma the result is null.
            var depth = 0
            for (i in s.indices) {
                when (s[i]) {
                    '(' -> depth++
                    ')' -> depth--
                    ',' -> if (depth == 0) return s.substring(0, i).trim() to s.substring(i + 1).trim()
                }
            }
            return null
        }

        val trimmed = urn.trim()
        // Only a whole URN of the form urn:li:comment:(...) or urn:li:fsd_comment:(...) is
        // accepted. Anything else gives null.
        val inner = firstMatch(trimmed, "^urn:li:(?:fsd_)?comment:\\((.+)\\)$") ?: return null
        // head is the comment id and parent is the URN it hangs under.
        // "urn:li:fsd_comment:(789,urn:li:activity:456)" gives head "789" and parent
        // "urn:li:activity:456".
        val (head, parent) = splitTop(inner) ?: return null
        // A URN like "urn:li:comment:(activity:456,789)" is already in the target form.
        if (firstMatch(head, "^(activity:\\d+)$") != null) return trimmed
        var activityId: String? = null
        var current: String? = parent
        // This follows at most 8 parent links. A deeper chain, or a parent that is neither an
        // activity nor a comment, ends with null.
        repeat(8) {
            // Once the chain ends, the remaining iterations do nothing.
            val c = current ?: return@repeat
            val id = firstMatch(c, "^urn:li:activity:(\\d+)$")
            if (id != null) {
                current = null
                activityId = id
            } else {
                // This steps to the parent part of a nested comment.
                // "(111,urn:li:comment:(222,urn:li:activity:456))" resolves to
                // "urn:li:comment:(activity:456,111)", which keeps the outermost head.
                current = firstMatch(c, "^urn:li:(?:fsd_)?comment:\\((.+)\\)$")?.let { splitTop(it) }?.second
            }
        }
        val activity = activityId ?: return null
        return "urn:li:comment:(activity:$activity,$head)"
    }

    fun clientSignal(actionType: String, backendUpdateUrn: String): Request =
        Request(
            "$GRAPHQL?action=execute&queryId=inSessionRelevanceVoyagerFeedDashClientSignal.${PostsHash.CLIENT_SIGNAL}",
            method = "POST",
            body = jsonOf(
                "variables" to mapOf("backendUpdateUrn" to backendUpdateUrn, "actionType" to actionType),
                "queryId" to "inSessionRelevanceVoyagerFeedDashClientSignal.${PostsHash.CLIENT_SIGNAL}",
            ).toString(),
            contentType = "application/json; charset=UTF-8",
        )

    fun react(threadUrn: String, reactionType: String?): Request {
        // A comment URN that cannot be rewritten is sent unchanged.
        val thread = if (isCommentUrn(threadUrn)) legacyCommentThreadUrn(threadUrn) ?: threadUrn else threadUrn
        return Request(
            "$GRAPHQL?action=execute&queryId=voyagerSocialDashReactions.${PostsHash.REACT_ADD}",
            method = "POST",
            body = jsonOf(
                "variables" to mapOf(
                    "entity" to mapOf("reactionType" to reactionName(reactionType)),
                    "threadUrn" to thread,
                ),
                "queryId" to "voyagerSocialDashReactions.${PostsHash.REACT_ADD}",
                "includeWebMetadata" to true,
            ).toString(),
            contentType = "application/json; charset=UTF-8",
        )
    }

    fun unreact(threadUrn: String): Request {
        val thread = if (isCommentUrn(threadUrn)) legacyCommentThreadUrn(threadUrn) ?: threadUrn else threadUrn
        return Request(
            "$GRAPHQL?action=execute&queryId=voyagerSocialDashReactions.${PostsHash.REACT_REMOVE}",
            method = "POST",
            body = jsonOf(
                "variables" to mapOf("threadUrn" to thread),
                "queryId" to "voyagerSocialDashReactions.${PostsHash.REACT_REMOVE}",
                "includeWebMetadata" to true,
            ).toString(),
            contentType = "application/json; charset=UTF-8",
        )
    }

    /** Post a comment, or a reply when [parentCommentUrn] resolves to a thread. */
    fun comment(threadUrn: String, parentCommentUrn: String?, text: String, mentions: JSONArray): Request {
        // Without a parent, or when it doesn't resolve to an activity, the comment goes on
        // [threadUrn].
        val parentThread = parentCommentUrn?.let { legacyCommentThreadUrn(it) }
        val body = jsonOf(
            "commentary" to jsonOf(
                "text" to text,
                "\$type" to "com.linkedin.voyager.dash.common.text.TextViewModel",
            ).put("attributesV2", mentions),
            "threadUrn" to (parentThread ?: threadUrn),
        )
        return Request(
            "$API/voyagerSocialDashNormComments?decorationId=com.linkedin.voyager.dash.deco.social.NormComment-43",
            method = "POST",
            body = body.toString(),
            headers = mapOf(
                "x-li-deco-include-micro-schema" to "true",
                "x-li-pem-metadata" to "Voyager - Feed - Comments=create-a-comment-reply",
            ),
            contentType = "application/json; charset=UTF-8",
        )
    }

    fun deleteComment(commentUrn: String): Request =
        Request("$API/voyagerSocialDashNormComments/" + restli(commentUrn), method = "DELETE")

    @Throws(JSONException::class)
    fun editComment(commentUrn: String, text: String, mentions: JSONArray): Request {
        val commentary = jsonOf(
            "text" to text,
            "\$type" to "com.linkedin.voyager.dash.common.text.TextViewModel",
        ).put("attributesV2", mentions)
        return Request(
            "$API/voyagerSocialDashNormComments/" + restli(commentUrn) +
                "?decorationId=com.linkedin.voyager.dash.deco.social.NormComment-43",
            method = "POST",
            body = jsonOf("patch" to jsonOf("\$set" to jsonOf("commentary" to commentary))).toString(),
            contentType = "application/json; charset=UTF-8",
        )
    }

    fun postReactions(threadUrn: String, count: Int, paginationToken: String?): Request {
        // The token sits inside the variables parentheses, so it is Rest.li-escaped. start stays
        // 0, and later pages are reached through the token.
        val token = paginationToken?.let { ",paginationToken:" + restli(it) } ?: ""
        return Request(
            "$GRAPHQL?queryId=voyagerSocialDashReactions.${PostsHash.REACTIONS}" +
                "&variables=(count:$count,start:0,threadUrn:${restli(threadUrn)}$token)",
        )
    }

    fun postComments(
        socialDetailUrn: String,
        count: Int,
        numReplies: Int,
        sortOrder: String,
        paginationToken: String?,
    ): Request {
        val token = paginationToken?.let { ",paginationToken:" + restli(it) } ?: ""
        val variables = "(count:$count,numReplies:$numReplies,socialDetailUrn:${restli(socialDetailUrn)}" +
            ",sortOrder:$sortOrder,start:0$token)"
        return Request(
            "$GRAPHQL?includeWebMetadata=true&variables=$variables" +
                "&queryId=voyagerSocialDashComments.${PostsHash.COMMENTS}",
        )
    }

    fun commentReplies(commentUrn: String, count: Int, cursor: String?): Request {
        // A null cursor means the fixed first-page value is sent. The cursor is always present in
        // the variables.
        val c = cursor ?: "TkVYVF8wX0NMRUFO"
        return Request(
            "$GRAPHQL?variables=(commentUrn:${restli(commentUrn)},count:$count,cursor:${restli(c)})" +
                "&queryId=${QueryId.COMMENT_REPLIES}",
        )
    }

    /** Posts of a company page; an fsd_company URN is mapped to the matching
     * fsd_organizationalPage URN. */
    fun postsForCompany(pageUrn: String, moduleKey: String, count: Int, paginationToken: String?): Request {
        // The numeric id carries over unchanged: "urn:li:fsd_company:123" becomes
        // "urn:li:fsd_organizationalPage:123". Other URNs pass through as given.
        val page = if (pageUrn.startsWith("urn:li:fsd_company:"))
            "urn:li:fsd_organizationalPage:" + pageUrn.removePrefix("urn:li:fsd_company:")
        else pageUrn
        val token = paginationToken?.let { ",paginationToken:" + restli(it) } ?: ""
        return Request(
            "$GRAPHQL?queryId=voyagerFeedDashOrganizationalPageUpdates.${PostsHash.ORG_UPDATES}" +
                "&variables=(count:$count,start:0,moduleKey:$moduleKey,organizationalPageUrn:${restli(page)}$token)",
        )
    }

    object QueryId {
        const val COMMENT_REPLIES = "voyagerSocialDashComments.be028449a70dced5f487ef827c284cbd"
        const val COMPANY_BY_VANITY = "voyagerOrganizationDashCompanies.148b1aebfadd0a455f32806df656c3c1"
        const val COMPANY_DASH_BY_VANITY = "voyagerOrganizationDashCompanies.1164a39ce57e74d426483681eeb51d02"
        const val PROFILE_BY_VANITY = "voyagerIdentityDashProfiles.a1a483e719b20537a256b6853cdca711"
        const val PROFILE_BY_URN = "voyagerIdentityDashProfiles.81ad6d6680eb4b25257eab8e73b7189b"
        const val PROFILE_COMPONENTS = "voyagerIdentityDashProfileComponents.c5d4db426a0f8247b8ab7bc1d660775a"
    }

    /** Query hashes of the feed / posts graphql queries. */
    object PostsHash {
        const val REACTIONS = "41ebf31a9f4c4a84e35a49d5abc9010b"
        const val COMMENTS = "afec6d88d7810d45548797a8dac4fb87"
        const val ORG_UPDATES = "827e11d165078dd7a5afaf1cba734121"
        const val REACT_ADD = "b731222600772fd42464c0fe19bd722b"
        const val REACT_REMOVE = "f68b48ae5bc0085d7a45c7003b772a39"
        const val CLIENT_SIGNAL = "c1c9c08097afa4e02954945e9df54091"
    }

    /** One HTTP request a driver should perform. */
    data class Request(
        val url: String,
        val method: String = "GET",
        val body: String? = null,
        val headers: Map<String, String> = emptyMap(),
        val contentType: String? = null,
        val binaryBody: ByteArray? = null,
    )

    // ── Helpers ───────────────────────────────────────────────────────────

    /** URL of the widest artifact of a Voyager image (a plain string is
     * returned as is). null when there is none. */
    fun imageUrl(image: Any?): String? {
        if (image is String) return image
        val root = image as? JSONObject ?: return null
        /**
         * Only the first attribute's detailData is examined.
         */
        val detail = root.arr("attributes").objects().firstOrNull()?.obj("detailData")
        val vector = detail?.obj("nonEntityProfilePicture")?.obj("vectorImage")
            ?: detail?.obj("nonEntityCompanyLogo")?.obj("vectorImage")
            ?: detail?.obj("vectorImage")
            ?: root.obj("vectorImage")
            ?: root.obj("com.linkedin.common.VectorImage")
            ?: root
        /**
         * The lookup falls back to the image object itself when no vectorImage wrapper is found.
         */
        val artifacts = vector.arr("artifacts").objects()
        if (artifacts.isEmpty()) return null
        /**
         * An artifact without a width counts as 0. Of those with equal width, the first is taken.
         */
        val best = artifacts.maxByOrNull { it.optInt("width", 0) }
        val segment = str(best ?: artifacts[0], "fileIdentifyingUrlPathSegment") ?: return null
        /**
         * A missing rootUrl leaves just the path segment.
         */
        return (str(vector, "rootUrl") ?: "") + segment
    }

    /** The `included` array as JSONObjects, top-level or under `data`. */
    fun included(json: Any?): List<JSONObject> {
        val root = json as? JSONObject
        // A top-level `included` is used whenever it exists, even if it is empty. `data.included`
        // is only read when the top-level array is absent.
        var arr = root?.arr("included")
        if (arr == null) arr = root?.obj("data")?.arr("included")
        return arr.objects()
    }

    /**
     * Only these two exact type names count as a profile.
     */
    fun isProfileType(t: Any?): Boolean =
        t == "com.linkedin.voyager.dash.identity.profile.Profile" ||
            t == "com.linkedin.voyager.dash.identity.profile.ProfileView"

    /** The first capture group of the first match, or null. */
    fun firstMatch(s: String, pattern: String, ignoreCase: Boolean = false): String? {
        val re = Regex(pattern, if (ignoreCase) setOf(RegexOption.IGNORE_CASE) else emptySet())
        // Only the first match is used. A pattern with no capture group gives null.
        return re.find(s)?.groupValues?.getOrNull(1)
    }
}
