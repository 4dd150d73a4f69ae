// Stand-in for the settings parts of the product API (api.example), not the real server: mail signatures by
// mailbox, each its maker's (the list answers the caller's of ?provider=&accountId=, with one default per mailbox), the password vault on
// the PostgREST stand-in's vault_items rows, which the vault screen reads directly (a reveal answers the stored
// password and records who asked), and tutorials: a rename or delete of a video writes the videos row the
// tutorial screens read, and favorites are the tutorial_favorites rows the list reads. The team is the caller's
// workspace_members rows with their profiles and when each last signed in (the sign-in stand-in's), and its workspace_invitations rows (invite, cancel, resend, role; an
// invite answers each address as invited, already_member or already_invited), and its pending workspace_join_requests
// rows (an approval makes the requester a member; a member removed leaves the workspace's teams too);
// permissions are the permission_profiles, permission_grants and permission_overrides rows and each member's
// permission_profile_id (owners and admins only). Teams are the workspace's teams rows with their team_members. Notification preferences (each user's own), website chat's settings and channels,
// the forms defaults and LinkedIn's automation settings (a PUT merges its fields) are kept where the screens read them back: a
// write answers the whole of what is kept.
// A workspace's logo and its entities' logos are the uploaded images kept in storage, answered as {url}; the
// workspace's own is set on its workspaces row. An installed app's webhooks are kept in its `webhooks` list of the apps
// the store holds at /api/messaging/apps (create, change, delete), so the apps list answers them; a first-party app
// connected there joins them, and a removed install leaves them. Slack's notification
// An app's API tokens are kept beside the apps (a new one answered once in full, listed by its prefix). Slack's notification
// rules are kept as {rules}: a new one first, switched on or off and deleted by the `id` of the body. A Gmail or Outlook
// mailbox's sync and disconnect act on its status kept at /api/<provider>/status (read with `ownAccountConnected`: whether an
// own account is left), and mailbox warm-ups are kept by mailbox. Website tracking's settings are kept as website chat's are.
// A provider's connection (/api/native/oauth-ticket) opens a plain sign-in page that connects the asking user's address
// there and returns to the app. Enrichment usage is counted from the lookups and verifications each member asks for,
// against the limits kept for them.
// Stripe's, PostHog's and Mercury's connections are kept as their statuses (a key connects; Stripe's counts the workspace's Stripe rows; Mercury's settings, such as its category
// source, and Stripe's real-time sync webhook are kept on them); an installed app's bot name and interactivity URL are
// kept on its install.
// Pre-recorded messages are kept as {recordings}, their audio in storage; one of each kind is active. A computer's
// keep-awake-on-power switch and its disconnection (revoked_at) are written on its imessage_devices row. The desktop
// helper's commands are queued as helper_commands rows of their computer and listed by it; a stand-in for the helper
// on that computer (a device, not rebuilt) takes each and reports it done. A custom domain is kept under its kind, pending
// with its CNAME record, until it is changed or removed; with no DNS to ask, a verify answers that no record was found.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID

class SettingsApi(
    private val tables: Tables, private val auth: AuthStandIn,
    private val store: MutableMap<String, JsonElement>, private val storage: Storage,
) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        val p = path.removePrefix("/api/").trim('/').split('/')
        return synchronized(tables) {
            when {
                p[0] == "mail" && p.getOrNull(1) == "signatures" && p.size <= 3 ->
                    signatures(method, body, p.getOrNull(2), request.requestUrl!!, auth.userId(request))
                p[0] == "vault" -> vault(request, method, body, p.drop(1))
                p[0] == "workspace" && p.getOrNull(1) in listOf("members", "invite", "join-requests") && p.size <= 3 ->
                    team(request, method, body, p.drop(1))
                p[0] == "workspace" && (p.getOrNull(1) == "logo" || p.getOrNull(1) == "entity-logo") && p.size == 2 ->
                    logo(request, method, p[1])
                p == listOf("website-chat", "upload") -> logo(request, method, "bubble-icon")
                p == listOf("messaging", "apps", "first-party") && method == "POST" -> connectFirstParty(body)
                p.size == 3 && p[0] == "messaging" && p[1] == "apps" && method == "DELETE" -> removeApp(p[2])
                p[0] == "messaging" && p.getOrNull(1) == "apps" && p.getOrNull(3) in listOf("webhooks", "subscriptions", "commands") && p.size <= 5 ->
                    webhooks(method, body, p[2], p[3], p.getOrNull(4))
                p[0] == "messaging" && p.getOrNull(1) == "apps" && p.getOrNull(3) == "tokens" && p.size <= 5 ->
                    tokens(method, body, p[2], p.getOrNull(4))
                p == listOf("slack", "notification-rules") -> slackRules(method, body)
                p == listOf("imessage", "pair") && method == "PATCH" && "keepAwakeOnPower" in body ->
                    onDevice(body, "keep_awake_on_power" to body["keepAwakeOnPower"]!!)
                p == listOf("imessage", "pair") && method == "DELETE" -> onDevice(body, "revoked_at" to now())
                p == listOf("helper", "commands") -> helperCommands(request, method, body)
                p[0] == "custom-domain" && p.size <= 2 && (method == "POST" || method == "DELETE") -> customDomain(request, method, body, p.getOrNull(1))
                (p[0] == "gmail" || p[0] == "outlook") && p.size == 2 && p[1] in listOf("sync", "disconnect") && method == "POST" ->
                    mailbox(p[0], p[1], body)
                (p[0] == "gmail" || p[0] == "outlook") && p.size == 2 && p[1] == "status" && method == "GET" ->
                    (store["api.example/api/${p[0]}/status"] as? JsonObject)?.takeIf { "_status" !in it }?.let { s ->
                        json(200, JsonObject(s + ("ownAccountConnected" to JsonPrimitive((s["ownAccounts"] as? JsonArray).orEmpty().isNotEmpty()))).toString())
                    }
                p == listOf("mailbox-warmup") -> warmup(method, body)
                p[0] == "call-recordings" && p.size <= 2 -> recordings(request, method, body, p.getOrNull(1))
                p[0] == "permissions" && p.size <= 2 -> permissions(request, method, body, p.getOrNull(1))
                p[0] == "teams" && p.size <= 2 -> teams(request, method, body, p.getOrNull(1))
                p[0] == "usage" && p.size <= 3 -> usage(request, method, body, p.getOrNull(2))
                p[0] == "enrichment" && p.getOrNull(1) == "phone" && p.size <= 3 && method == "POST" -> {
                    // Each number looked up or verified counts towards its member's usage; the store answers it as before.
                    auth.userId(request)?.let { user -> tables.insert("enrichment_usage", mapOf("user_id" to JsonPrimitive(user),
                        "workspace_id" to JsonPrimitive(workspaceOf(user)), "kind" to JsonPrimitive(p.getOrNull(2) ?: "enrich"))) }
                    null
                }
                p == listOf("native", "oauth-ticket") && method == "POST" -> {
                    // The provider's sign-in page (not rebuilt): a ticket names who asked, and the page it opens connects them.
                    val user = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
                    val ticket = UUID.randomUUID().toString().also { tickets[it] = user }
                    json(200, """{"url":"https://api.example/api/native/oauth/${Tables.text(body["provider"])}?ticket=$ticket","ticket":"$ticket"}""")
                }
                p.size == 3 && p[0] == "native" && p[1] == "oauth" && method == "GET" ->
                    connect(p[2], tickets.remove(request.requestUrl!!.queryParameter("ticket")))
                p == listOf("notifications", "preferences") -> notificationPreferences(method, body, auth.userId(request) ?: return json(401, """{"error":"Not signed in"}"""))
                p[0] == "website-chat" && p.size == 2 && (p[1] == "settings" || p[1] == "channels") ->
                    websiteChat(request, method, body, p[1])
                p == listOf("website-tracking", "settings") -> websiteTracking(method, body)
                // The integrations list's roll-up: which of the connections kept here are on.
                p == listOf("integrations", "status") && method == "GET" -> json(200, JsonObject(mapOf("connected" to JsonObject(
                    mapOf("stripe" to "stripe", "mercury" to "finance/mercury", "posthog" to "posthog").mapValues { JsonPrimitive("api.example/api/${it.value}/status" in store) }))).toString())
                p.size == 2 && (p[0] == "stripe" || p[0] == "posthog") -> connection(p[0], p[1], method, body, workspaceOf(auth.userId(request)))
                p.size == 3 && p[0] == "finance" && p[1] == "mercury" -> connection("finance/mercury", p[2], method, body)
                p.size == 3 && p[0] == "messaging" && p[1] == "apps" && method == "PATCH" -> identify(p[2], body)
                p == listOf("linkedin", "automation", "settings") && method == "PUT" -> {
                    // LinkedIn's automation settings: a PUT merges the fields it sends into those kept and answers them all.
                    val key = "api.example/api/linkedin/automation/settings"
                    store[key] = JsonObject((store[key] as? JsonObject).orEmpty() + body)
                    json(200, store[key].toString())
                }
                p == listOf("forms", "defaults") && (method == "GET" || method == "PATCH") -> {
                    // The defaults a new form starts with, answered as {defaults}; a PATCH merges its fields in.
                    val key = "api.example/api/forms/defaults"
                    val kept = ((store[key] as? JsonObject)?.get("defaults") as? JsonObject).orEmpty()
                    store[key] = JsonObject(mapOf("defaults" to JsonObject(if (method == "PATCH") kept + body else kept)))
                    json(200, store[key].toString())
                }
                p[0] == "videos" && p.size == 2 && (method == "PATCH" || method == "DELETE") -> video(method, body, p[1])
                p[0] == "tutorials" && p.getOrNull(1) == "courses" && p.size <= 4 -> courses(request, method, body, p.getOrNull(2), p.getOrNull(3))
                p == listOf("tutorials", "favorites") && (method == "POST" || method == "DELETE") -> {
                    val user = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
                    val video = Tables.text(body["videoId"]) ?: request.requestUrl!!.queryParameter("videoId")
                    tables.rows("tutorial_favorites").removeAll { Tables.text(it["user_id"]) == user && Tables.text(it["video_id"]) == video }
                    if (method == "POST") tables.insert("tutorial_favorites", mapOf("user_id" to JsonPrimitive(user), "video_id" to JsonPrimitive(video)))
                    json(200, """{"ok":true}""")
                }
                else -> null
            }
        }
    }

    private val tickets = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** The provider's sign-in for the ticket's user: their address becomes a connected account of the provider's status
     *  (/api/<provider>/status, no longer needing a reconnect), and the page returns to the app as a sign-in redirect does. */
    private fun connect(provider: String, user: String?): MockResponse {
        val email = tables.byId("profiles", user)?.get("email") ?: return json(400, """{"error":"This sign-in link has expired"}""")
        val key = "api.example/api/$provider/status"
        val kept = (store[key] as? JsonObject).orEmpty()
        // An account already listed (a reconnect) keeps its id and takes what a fresh connection gets.
        fun with(list: String, account: JsonObject) = (kept[list] as? JsonArray).orEmpty().let { all ->
            fun listed(it: JsonElement) = (it as? JsonObject)?.get("email") == email
            JsonArray(if (all.any(::listed)) all.map { if (listed(it)) JsonObject(it as JsonObject + (account - "id")) else it } else all + account)
        }
        val id = JsonPrimitive(UUID.randomUUID().toString())
        store[key] = JsonObject(kept - "needsReconnect" + mapOf("connected" to JsonPrimitive(true), "email" to (kept["email"] ?: email),
            "accounts" to with("accounts", JsonObject(mapOf("id" to id, "email" to email, "status" to JsonPrimitive("Syncing")))),
            "ownAccounts" to with("ownAccounts", JsonObject(mapOf("id" to id, "email" to email)))))
        return MockResponse().setResponseCode(302).setHeader("Location", "com.thetool.everything://login-callback")
    }

    /** Enrichment usage from the `enrichment_usage` rows (a `kind` of enrich or verify each): each member of the caller's
     *  workspace with their limits (`enrichment_limits` rows, changed by a PATCH of `/api/usage/members/<user>`) and what
     *  they used this week (from Monday) and this month, and `/api/usage?scope=all|team:<id>|user:<id>`: the day-by-day
     *  counts of the last two weeks, as {series: [{label, enrich, verify}]}. */
    private fun usage(request: RecordedRequest, method: String, body: JsonObject, member: String?): MockResponse {
        val ws = workspaceOf(auth.userId(request) ?: return json(401, """{"error":"Not signed in"}"""))
        val limits = tables.rows("enrichment_limits")
        fun limitsOf(user: String?) = limits.firstOrNull { Tables.text(it["user_id"]) == user && Tables.text(it["workspace_id"]) == ws }
        val used = tables.rows("enrichment_usage").filter { Tables.text(it["workspace_id"]) == ws }
        fun day(row: JsonObject) = java.time.Instant.parse(Tables.text(row["created_at"])).atZone(java.time.ZoneOffset.UTC).toLocalDate()
        val today = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
        val url = request.requestUrl!!
        return when {
            url.encodedPath.trimEnd('/') == "/api/usage" && method == "GET" -> {
                val who = url.queryParameter("scope") ?: "all"
                val users = when {
                    who.startsWith("user:") -> setOf(who.removePrefix("user:"))
                    who.startsWith("team:") -> tables.rows("team_members").filter { Tables.text(it["team_id"]) == who.removePrefix("team:") }
                        .mapNotNull { Tables.text(it["user_id"]) }.toSet()
                    else -> null
                }
                val mine = used.filter { users == null || Tables.text(it["user_id"]) in users }
                json(200, JsonObject(mapOf("series" to JsonArray((13 downTo 0).map { today.minusDays(it.toLong()) }.map { d ->
                    fun count(kind: String) = JsonPrimitive(mine.count { day(it) == d && Tables.text(it["kind"]) == kind })
                    JsonObject(mapOf("label" to JsonPrimitive("${d.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }} ${d.dayOfMonth}"),
                        "enrich" to count("enrich"), "verify" to count("verify")))
                }))).toString())
            }
            member == null && method == "GET" -> json(200, JsonObject(mapOf("members" to JsonArray(
                tables.rows("workspace_members").filter { Tables.text(it["workspace_id"]) == ws }.map { m ->
                    val user = Tables.text(m["user_id"])
                    val profile = tables.byId("profiles", user)
                    val theirs = used.filter { Tables.text(it["user_id"]) == user }
                    JsonObject(mapOf("user_id" to JsonPrimitive(user), "name" to (profile?.get("full_name") ?: JsonNull),
                        "email" to (profile?.get("email") ?: JsonNull), "avatar_url" to (profile?.get("avatar_url") ?: JsonNull),
                        "weekly_used" to JsonPrimitive(theirs.count { !day(it).isBefore(today.with(java.time.DayOfWeek.MONDAY)) }),
                        "monthly_used" to JsonPrimitive(theirs.count { !day(it).isBefore(today.withDayOfMonth(1)) })) +
                        (limitsOf(user)?.filterKeys { it in setOf("locked", "weekly_limit", "monthly_limit") } ?: emptyMap()))
                }))).toString())
            member != null && method == "PATCH" -> {
                val kept = limitsOf(member)?.also { limits.remove(it) }
                    ?: JsonObject(mapOf("user_id" to JsonPrimitive(member), "workspace_id" to JsonPrimitive(ws)))
                json(200, JsonObject(kept + body.filterKeys { it in setOf("locked", "weekly_limit", "monthly_limit") }).also { limits += it }.toString())
            }
            else -> json(405, """{"error":"Method not allowed"}""")
        }
    }

    /** The caller's workspace's teams: `teams` rows, each answered with its `members` ([{user_id}]) from its
     *  `team_members` rows; a create or an edit keeps the `member_ids` sent as those rows. */
    private fun teams(request: RecordedRequest, method: String, body: JsonObject, id: String?): MockResponse {
        val user = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
        val ws = workspaceOf(user)?.let(::JsonPrimitive) ?: JsonNull
        val teams = tables.rows("teams")
        val i = tables.indexById("teams", id)
        fun answer(t: JsonObject) = JsonObject(t + ("members" to JsonArray(tables.rows("team_members")
            .filter { it["team_id"] == t["id"] }.map { JsonObject(mapOf("user_id" to it["user_id"]!!)) })))
        fun keep(t: JsonObject): MockResponse {
            (body["member_ids"] as? JsonArray)?.let { ids ->
                tables.rows("team_members").removeAll { it["team_id"] == t["id"] }
                ids.forEach { tables.insert("team_members", mapOf("team_id" to t["id"]!!, "user_id" to it)) }
            }
            return json(200, answer(t).toString())
        }
        val fields = body.filterKeys { it == "name" || it == "description" }
        return when {
            method == "GET" && id == null -> json(200, JsonArray(teams.filter { it["workspace_id"] == ws }.map(::answer)).toString())
            method == "POST" && id == null -> keep(tables.insert("teams", fields + ("workspace_id" to ws)))
            i < 0 -> json(404, """{"error":"Not found"}""")
            method == "PATCH" -> keep(JsonObject(teams[i] + fields).also { teams[i] = it })
            method == "DELETE" -> {
                val gone = teams.removeAt(i)["id"]
                tables.rows("team_members").removeAll { it["team_id"] == gone }
                json(200, """{"ok":true}""")
            }
            else -> json(405, """{"error":"Method not allowed"}""")
        }
    }

    /** A mailbox kept at /api/<provider>/status ({connected, email, accounts, ownAccounts}): a sync stamps `syncedAt`;
     *  a disconnect drops the account named by `accountId`, or all of them, and with none left it is not connected. */
    private fun mailbox(provider: String, action: String, body: JsonObject): MockResponse {
        val key = "api.example/api/$provider/status"
        val kept = store[key] as? JsonObject ?: return json(400, """{"error":"Not connected"}""")
        if (action == "sync") {
            store[key] = JsonObject(kept + ("syncedAt" to JsonPrimitive(java.time.Instant.now().toString())))
            return json(200, """{"ok":true}""")
        }
        val id = Tables.text(body["accountId"])
        fun rest(list: String) = (kept[list] as? JsonArray).orEmpty().filter { id != null && Tables.text((it as? JsonObject)?.get("id")) != id }
        val own = rest("ownAccounts")
        store[key] = JsonObject(kept + mapOf("accounts" to JsonArray(rest("accounts")), "ownAccounts" to JsonArray(own),
            "connected" to JsonPrimitive(own.isNotEmpty())))
        return json(200, """{"ok":true}""")
    }

    /** Custom domains as the page reads them, each kind's at its `type`: a saved domain is pending with the CNAME record that
     *  points it at the app's host (app.example, where its links are served by default); a new one replaces it, a removal
     *  drops that kind alone (the mode, a PATCH, stays in the plain store). No DNS answers here, so a verify finds no record. */
    private fun customDomain(request: RecordedRequest, method: String, body: JsonObject, action: String?): MockResponse? {
        val key = "api.example/api/custom-domain"
        val kept = (store[key] as? JsonObject).orEmpty()
        val type = Tables.text(body["type"]) ?: request.requestUrl!!.queryParameter("type") ?: return null
        val domain = Tables.text(body["domain"])
        return when {
            action == "verify" && method == "POST" -> Tables.text((kept[type] as? JsonObject)?.get("domain"))?.let {
                json(422, JsonObject(mapOf("error" to JsonPrimitive("No CNAME record for $it pointing to app.example was found yet, so it stays pending."))).toString())
            } ?: json(404, """{"error":"No domain to verify"}""")
            action != null -> null
            method == "POST" -> {
                val record = JsonObject(mapOf("type" to "CNAME", "name" to domain, "value" to "app.example").mapValues { JsonPrimitive(it.value) })
                store[key] = JsonObject(kept + (type to JsonObject(mapOf("domain" to JsonPrimitive(domain), "status" to JsonPrimitive("pending"),
                    "verified" to JsonPrimitive(false), "records" to JsonArray(listOf(record))))))
                json(200, store[key].toString())
            }
            else -> { store[key] = JsonObject(kept - type); json(200, """{"ok":true}""") }
        }
    }

    /** Stripe's, PostHog's or Mercury's connection, kept as the status its panel reads (/api/<stripe|posthog>/status, /api/finance/mercury/status):
     *  a connect with a key makes it (Stripe's status counts the caller's workspace's Stripe subscriptions, payments and invoices), a disconnect drops it, Mercury's settings merge into it, and Stripe's webhook set-up
     *  gives it the webhook's URL (a second set-up answers alreadyExists). Nothing is asked of Stripe or Mercury; with no
     *  connection, or on any other path (a sync, a payment), they answer as the unpaid stand-in does. */
    private fun connection(base: String, action: String, method: String, body: JsonObject, ws: String? = null): MockResponse? {
        val key = "api.example/api/$base/status"
        val kept = store[key] as? JsonObject
        return when {
            action == "connect" && method == "POST" -> {
                if (Tables.text(body["apiKey"] ?: body["token"]).isNullOrBlank()) return json(400, """{"error":"A key is needed"}""")
                store[key] = JsonObject(mapOf("connected" to JsonPrimitive(true)) + body.filterKeys { it == "environment" })
                json(200, """{"ok":true}""")
            }
            kept == null -> null
            action == "status" && method == "GET" && base == "stripe" -> {
                // Stripe's counts are the workspace's synced rows: its companies' subscriptions, payments and invoices.
                val companies = tables.rows("companies").filter { Tables.text(it["workspace_id"]) == ws }.map { Tables.text(it["id"]) }.toSet()
                val counts = listOf("subscriptions", "payments", "invoices").associateWith { t ->
                    JsonPrimitive(tables.rows("stripe_$t").count { Tables.text(it["company_id"]) in companies })
                }
                json(200, JsonObject(kept + counts).toString())
            }
            action == "status" && method == "GET" -> json(200, kept.toString())
            action == "disconnect" && method == "POST" -> { store.remove(key); json(200, """{"ok":true}""") }
            base != "stripe" && action == "settings" && method in setOf("PATCH", "POST") ->
                json(200, JsonObject(kept + (body - "connected")).also { store[key] = it }.toString())
            base == "stripe" && action == "webhook-setup" && method == "POST" -> {
                store[key] = JsonObject(kept + ("webhookUrl" to JsonPrimitive("https://api.example/api/stripe/webhook")))
                json(200, """{"ok":true,"alreadyExists":${"webhookUrl" in kept}}""")
            }
            else -> null
        }
    }

    /** An installed app's bot name and interactivity URL kept on its install, where the apps list answers them. */
    private fun identify(install: String, body: JsonObject): MockResponse {
        val key = "api.example/api/messaging/apps"
        val kept = store[key] as? JsonObject ?: return json(404, """{"error":"Not found"}""")
        val apps = (kept["apps"] as? JsonArray).orEmpty().map { it.jsonObject }
        val at = apps.indexOfFirst { Tables.text(it["installId"]) == install }
        if (at < 0) return json(404, """{"error":"Not found"}""")
        val app = JsonObject(apps[at] + body.filterKeys { it == "botName" || it == "interactivityUrl" })
        store[key] = JsonObject(kept + ("apps" to JsonArray(apps.toMutableList().also { it[at] = app })))
        return json(200, app.toString())
    }

    /** Each mailbox's warm-up, as {mailboxes}: a PUT keeps the rules sent for its provider and account_id, started on
     *  the day it is first turned on. */
    private fun warmup(method: String, body: JsonObject): MockResponse? {
        val key = "api.example/api/mailbox-warmup"
        val list = ((store[key] as? JsonObject)?.get("mailboxes") as? JsonArray).orEmpty().map { it as JsonObject }
        when (method) {
            "GET" -> {}
            "PUT" -> {
                fun same(m: JsonObject) = Tables.text(m["provider"]) == Tables.text(body["provider"]) && Tables.text(m["account_id"]) == Tables.text(body["account_id"])
                val was = list.firstOrNull(::same)
                val started = was?.get("started_on") ?: JsonPrimitive(java.time.LocalDate.now().toString())
                store[key] = JsonObject(mapOf("mailboxes" to JsonArray(list.filterNot(::same) + JsonObject(body + ("started_on" to started)))))
            }
            else -> return null
        }
        return json(200, (store[key] ?: JsonObject(mapOf("mailboxes" to JsonArray(emptyList())))).toString())
    }

    /** Pre-recorded messages, as {recordings}: an upload (a form with `kind`, `name`, `active` and the file, kept in
     *  storage) adds one; a PATCH renames one or makes it the active one of its kind; a DELETE removes it. */
    private fun recordings(request: RecordedRequest, method: String, body: JsonObject, id: String?): MockResponse? {
        val key = "api.example/api/call-recordings"
        val all = ((store[key] as? JsonObject)?.get("recordings") as? JsonArray).orEmpty().map { it as JsonObject }
        fun keep(list: List<JsonObject>) { store[key] = JsonObject(mapOf("recordings" to JsonArray(list))) }
        val i = all.indexOfFirst { Tables.text(it["id"]) == id }
        when {
            method == "GET" && id == null -> {}
            method == "POST" && id == null -> {
                val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
                    ?: return json(400, """{"error":"Expected a form"}""")
                val fields = mutableMapOf<String, String>()
                var audio: Storage.Object? = null
                MultipartReader(request.body.clone(), boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"", "").substringBefore('"')
                        if (name == "file") audio = Storage.Object(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
                        else fields[name] = part.body.readUtf8()
                    }
                }
                val file = audio ?: return json(400, """{"error":"No file"}""")
                val newId = UUID.randomUUID().toString()
                storage.objects["call-recordings/$newId"] = file
                val active = fields["active"] == "true"
                val row = JsonObject(mapOf("id" to JsonPrimitive(newId), "kind" to JsonPrimitive(fields["kind"]),
                    "name" to JsonPrimitive(fields["name"]), "active" to JsonPrimitive(active), "created_at" to now(),
                    "url" to JsonPrimitive("https://auth-backend.example/storage/v1/object/public/call-recordings/$newId")))
                keep(all.map { if (active && Tables.text(it["kind"]) == fields["kind"]) JsonObject(it + ("active" to JsonPrimitive(false))) else it } + row)
                return ok("recording", row)
            }
            i < 0 -> return json(404, """{"error":"Not found"}""")
            method == "PATCH" -> {
                val kind = Tables.text(all[i]["kind"])
                val on = Tables.text(body["active"]) == "true"
                keep(all.mapIndexed { n, r ->
                    when {
                        n == i -> JsonObject(r + body)
                        on && Tables.text(r["kind"]) == kind -> JsonObject(r + ("active" to JsonPrimitive(false)))
                        else -> r
                    }
                })
            }
            method == "DELETE" -> { storage.objects.remove("call-recordings/$id"); keep(all - all[i]) }
            else -> return null
        }
        return json(200, (store[key] ?: JsonObject(mapOf("recordings" to JsonArray(emptyList())))).toString())
    }

    private fun workspaceOf(user: String?) = Tables.text(tables.byId("profiles", user)?.get("workspace_id"))

    /** Connects the first-party app of the body's `slug`: installed among the apps (once) and answered as {installId}. */
    private fun connectFirstParty(body: JsonObject): MockResponse {
        val key = "api.example/api/messaging/apps"
        val kept = store[key] as? JsonObject ?: JsonObject(emptyMap())
        val firstParty = (kept["firstParty"] as? JsonArray).orEmpty().map { it.jsonObject }
        val at = firstParty.indexOfFirst { Tables.text(it["slug"]) == Tables.text(body["slug"]) }
        if (at < 0) return json(404, """{"error":"Not found"}""")
        val installId = Tables.text(firstParty[at]["installId"]) ?: UUID.randomUUID().toString()
        val apps = (kept["apps"] as? JsonArray).orEmpty().map { it.jsonObject }.filter { Tables.text(it["installId"]) != installId }
        val app = JsonObject(firstParty[at] + ("installId" to JsonPrimitive(installId)))
        store[key] = JsonObject(kept + ("apps" to JsonArray(apps + app)) +
            ("firstParty" to JsonArray(firstParty.toMutableList().also { it[at] = app })))
        return json(200, JsonObject(mapOf("installId" to JsonPrimitive(installId))).toString())
    }

    /** A computer's keep-awake-on-power switch, or its disconnection (revoked_at, which the desktop app's list leaves
     *  out), written on its imessage_devices row, which the desktop app's card reads. */
    private fun onDevice(body: JsonObject, change: Pair<String, JsonElement>): MockResponse {
        val row = tables.indexById("imessage_devices", Tables.text(body["deviceId"]))
        if (row < 0) return json(404, """{"error":"Not found"}""")
        tables.rows("imessage_devices")[row] = JsonObject(tables.rows("imessage_devices")[row] + change)
        return json(200, """{"ok":true}""")
    }

    /** The desktop helper's commands, helper_commands rows of a paired computer: a POST queues one and answers {command}
     *  with its id, a GET lists the ?deviceId= computer's as {commands}, newest first. */
    private fun helperCommands(request: RecordedRequest, method: String, body: JsonObject): MockResponse? {
        if (method == "GET") {
            val device = request.requestUrl!!.queryParameter("deviceId")
            return ok("commands", JsonArray(tables.rows("helper_commands").filter { Tables.text(it["device_id"]) == device }.reversed()))
        }
        if (method != "POST") return null
        val device = tables.byId("imessage_devices", Tables.text(body["deviceId"]))?.takeIf { Tables.text(it["revoked_at"]) == null }
            ?: return json(404, """{"error":"That computer is not paired."}""")
        val queued = tables.insert("helper_commands", mapOf("device_id" to device["id"]!!, "command" to body["command"]!!, "status" to JsonPrimitive("pending")))
        helperTakes(queued)
        return ok("command", queued)
    }

    /** Stand-in for the helper on the computer (a device, not rebuilt): it takes the command queued for it and reports it
     *  done, as the helper does once it has run it. */
    private fun helperTakes(command: JsonObject) {
        val i = tables.indexById("helper_commands", Tables.text(command["id"]))
        tables.rows("helper_commands")[i] = JsonObject(command + mapOf("status" to JsonPrimitive("done"), "completed_at" to now()))
    }

    /** An installed app removed: it leaves the apps list. */
    private fun removeApp(install: String): MockResponse {
        val key = "api.example/api/messaging/apps"
        val kept = store[key] as? JsonObject ?: return json(404, """{"error":"Not found"}""")
        val apps = (kept["apps"] as? JsonArray).orEmpty().map { it.jsonObject }
        if (apps.none { Tables.text(it["installId"]) == install }) return json(404, """{"error":"Not found"}""")
        store[key] = JsonObject(kept + ("apps" to JsonArray(apps.filter { Tables.text(it["installId"]) != install })))
        return json(200, """{"ok":true}""")
    }

    /** The webhooks (or event subscriptions or commands, [list]) of the app installed as [install]: a POST adds one (a
     *  webhook's URL and the signing secret made here) and answers {webhook} (a subscription or command itself, with the
     *  secret on top), a PATCH of [id] merges the change in, a DELETE removes it. */
    private fun webhooks(method: String, body: JsonObject, install: String, list: String, id: String?): MockResponse? {
        val key = "api.example/api/messaging/apps"
        val kept = store[key] as? JsonObject ?: return json(404, """{"error":"Not found"}""")
        val apps = (kept["apps"] as? JsonArray).orEmpty().map { it.jsonObject }
        val at = apps.indexOfFirst { Tables.text(it["installId"]) == install }
        if (at < 0) return json(404, """{"error":"Not found"}""")
        val hooks = (apps[at][list] as? JsonArray).orEmpty().map { it.jsonObject }
        val i = hooks.indexOfFirst { Tables.text(it["id"]) == id }
        var answer: JsonObject? = null
        val next = when {
            id == null && method == "POST" -> {
                val hookId = UUID.randomUUID().toString()
                val hook = if (list != "webhooks") JsonObject(body + ("id" to JsonPrimitive(hookId)) + ("createdAt" to now()))
                else JsonObject(mapOf(
                    "id" to JsonPrimitive(hookId), "channelId" to (body["channelId"] ?: JsonNull),
                    "preset" to (body["preset"] ?: JsonPrimitive("auto")), "url" to JsonPrimitive("https://api.example/api/hooks/$hookId"),
                    "routes" to JsonArray(emptyList()), "createdAt" to now(),
                ))
                answer = JsonObject(hook + ("signingSecret" to JsonPrimitive("whsec_" + UUID.randomUUID().toString().replace("-", ""))))
                hooks + hook
            }
            i < 0 -> return json(404, """{"error":"Not found"}""")
            method == "PATCH" -> hooks.toMutableList().also { it[i] = JsonObject(it[i] + (body - "id" - "url")); answer = it[i] }
            method == "DELETE" -> hooks.filterIndexed { n, _ -> n != i }
            else -> return null
        }
        val app = JsonObject(apps[at] + (list to JsonArray(next)))
        store[key] = JsonObject(kept + ("apps" to JsonArray(apps.toMutableList().also { it[at] = app })))
        return json(200, answer?.let { if (list != "webhooks") it else JsonObject(mapOf("webhook" to it)) }?.toString() ?: """{"ok":true}""")
    }

    /** The API tokens of the app installed as [install], as {tokens}: a POST makes one and answers {token} (the only time
     *  it is seen whole), a DELETE of [id] revokes it. */
    private fun tokens(method: String, body: JsonObject, install: String, id: String?): MockResponse? {
        val key = "api.example/api/messaging/apps/$install/tokens"
        val kept = ((store[key] as? JsonObject)?.get("tokens") as? JsonArray).orEmpty().map { it.jsonObject }
        var token: String? = null
        val next = when {
            id == null && method == "GET" -> kept
            id == null && method == "POST" -> {
                token = "evt_" + UUID.randomUUID().toString().replace("-", "")
                kept + JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "prefix" to JsonPrimitive(token.take(12)),
                    "scopes" to (body["scopes"] ?: JsonArray(emptyList())), "createdAt" to now()))
            }
            id != null && method == "DELETE" -> kept.filter { Tables.text(it["id"]) != id }.also {
                if (it.size == kept.size) return json(404, """{"error":"Not found"}""")
            }
            else -> return null
        }
        store[key] = JsonObject(mapOf("tokens" to JsonArray(next)))
        return json(200, token?.let { JsonObject(mapOf("token" to JsonPrimitive(it))).toString() } ?: store[key].toString())
    }

    private fun slackRules(method: String, body: JsonObject): MockResponse? {
        val key = "api.example/api/slack/notification-rules"
        val rules = ((store[key] as? JsonObject)?.get("rules") as? JsonArray).orEmpty().map { it.jsonObject }
        val i = rules.indexOfFirst { Tables.text(it["id"]) == Tables.text(body["id"]) }
        var answer: JsonObject? = null
        val next = when (method) {
            "GET" -> rules
            "POST" -> listOf(JsonObject(body + mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "isActive" to JsonPrimitive(true),
                "createdAt" to now())).also { answer = it }) + rules
            "PATCH", "DELETE" -> {
                if (i < 0) return json(404, """{"error":"Not found"}""")
                if (method == "DELETE") rules.filterIndexed { n, _ -> n != i }
                else rules.toMutableList().also { it[i] = JsonObject(it[i] + ("isActive" to (body["isActive"] ?: JsonPrimitive(true)))); answer = it[i] }
            }
            else -> return null
        }
        store[key] = JsonObject(mapOf("rules" to JsonArray(next)))
        return json(200, (answer?.let { JsonObject(mapOf("rule" to it)) } ?: store[key]).toString())
    }

    /** An uploaded logo (the form's `file`; also website chat's bubble icon) kept in storage under the caller's workspace and answered as {url}; the
     *  workspace's own (`logo`) is set on its workspaces row, which a DELETE clears. An entity's is saved with its card. */
    private fun logo(request: RecordedRequest, method: String, kind: String): MockResponse? {
        val ws = workspaceOf(auth.userId(request) ?: return json(401, """{"error":"Not signed in"}"""))
        val row = tables.indexById("workspaces", ws)
        fun setLogo(url: String?) {
            if (row >= 0) tables.rows("workspaces")[row] = JsonObject(tables.rows("workspaces")[row] + ("logo_url" to JsonPrimitive(url)))
        }
        if (kind == "logo" && method == "DELETE") {
            setLogo(null)
            return json(200, """{"ok":true}""")
        }
        if (method != "POST") return null
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return json(400, """{"error":"Expected a form"}""")
        var file: Storage.Object? = null
        var entity: String? = null
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"", "").substringBefore('"')
                if (name == "file") file = Storage.Object(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
                else if (name == "entityId") entity = part.body.readUtf8()
            }
        }
        val image = file ?: return json(400, """{"error":"No file"}""")
        val key = "workspace-logos/$ws/${entity ?: "workspace"}-${UUID.randomUUID()}"
        storage.objects[key] = image
        val url = "https://auth-backend.example/storage/v1/object/public/$key"
        if (kind == "logo") setLogo(url)
        return json(200, JsonObject(mapOf("url" to JsonPrimitive(url))).toString())
    }

    /** The caller's team: `members` (each with its profile), `invitations` and `joinRequests`; invites add rows, a
     *  PATCH sets a member's role (at `org`, their manager and department), a DELETE removes a member (and them from the workspace's teams) or cancels an invite, a POST to an invite resends it. */
    private fun team(request: RecordedRequest, method: String, body: JsonObject, p: List<String>): MockResponse? {
        val user = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
        val ws = workspaceOf(user)
        val members = tables.rows("workspace_members")
        fun member(memberId: String?) = members.indexOfFirst { memberId != null && (Tables.text(it["user_id"]) == memberId || Tables.text(it["id"]) == memberId) }
        val invites = tables.rows("workspace_invitations")
        return when {
            p == listOf("members") && method == "GET" -> json(200, JsonObject(mapOf(
                "members" to JsonArray(members.filter { Tables.text(it["workspace_id"]) == ws }.map { m ->
                    val profile = tables.byId("profiles", Tables.text(m["user_id"]))
                    val card = JsonObject(listOf("id", "full_name", "email", "avatar_url").associateWith { profile?.get(it) ?: JsonNull })
                    // The product answers a member by its user id, with the profile's name and email on top as well.
                    JsonObject(m + ("id" to (m["user_id"] ?: JsonNull)) + ("full_name" to card["full_name"]!!) + ("email" to card["email"]!!) +
                        ("profile" to card) + ("last_sign_in_at" to JsonPrimitive(auth.users.values.firstOrNull { it.id == Tables.text(m["user_id"]) }?.lastSignInAt)))
                }),
                "invitations" to JsonArray(invites.filter { Tables.text(it["workspace_id"]) == ws }),
                "joinRequests" to JsonArray(tables.rows("workspace_join_requests").filter { Tables.text(it["workspace_id"]) == ws && Tables.text(it["status"]) == "pending" }),
            )).toString())
            p == listOf("members") && method == "PATCH" -> {
                val i = member(Tables.text(body["memberId"]))
                if (i < 0) return json(404, """{"error":"Not found"}""")
                members[i] = JsonObject(members[i] + ("role" to (body["role"] ?: JsonPrimitive("member"))))
                ok("member", members[i])
            }
            p == listOf("members", "org") && method == "PATCH" -> {
                val i = member(Tables.text(body["memberId"]))
                if (i < 0) return json(404, """{"error":"Not found"}""")
                members[i] = JsonObject(members[i] + mapOf("reportsTo" to "reports_to", "department" to "department")
                    .filterKeys { it in body }.entries.associate { (sent, column) -> column to body[sent]!! })
                ok("member", members[i])
            }
            p == listOf("members") && method == "DELETE" -> {
                val i = member(Tables.text(body["memberId"]))
                if (i < 0) return json(404, """{"error":"Not found"}""")
                val gone = members.removeAt(i)
                // Off the workspace's teams too, as the product's delete cascades.
                val teamIds = tables.rows("teams").filter { Tables.text(it["workspace_id"]) == ws }.map { it["id"] }
                tables.rows("team_members").removeAll { it["team_id"] in teamIds && it["user_id"] == gone["user_id"] }
                json(200, """{"ok":true}""")
            }
            p == listOf("invite") && method == "POST" -> {
                val role = body["role"] ?: JsonPrimitive("member")
                val results = (body["emails"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }.map { email ->
                    val status = when {
                        members.any { Tables.text(it["workspace_id"]) == ws && Tables.text(tables.byId("profiles", Tables.text(it["user_id"]))?.get("email")).equals(email, true) } -> "already_member"
                        invites.any { Tables.text(it["workspace_id"]) == ws && Tables.text(it["email"]).equals(email, true) } -> "already_invited"
                        else -> "invited".also {
                            tables.insert("workspace_invitations", mapOf(
                                "workspace_id" to JsonPrimitive(ws), "email" to JsonPrimitive(email), "role" to role,
                                "invited_by" to JsonPrimitive(user), "status" to JsonPrimitive("pending"),
                            ))
                        }
                    }
                    JsonObject(mapOf("email" to JsonPrimitive(email), "status" to JsonPrimitive(status)))
                }
                json(200, JsonObject(mapOf("results" to JsonArray(results))).toString())
            }
            p.size == 2 && p[0] == "join-requests" && method == "PATCH" -> {
                val requests = tables.rows("workspace_join_requests")
                val i = tables.indexById("workspace_join_requests", p[1])
                if (i < 0 || Tables.text(requests[i]["workspace_id"]) != ws) return json(404, """{"error":"Not found"}""")
                val approve = Tables.text(body["action"]) == "approve"
                requests[i] = JsonObject(requests[i] + ("status" to JsonPrimitive(if (approve) "approved" else "rejected")))
                if (approve) tables.insert("workspace_members", mapOf(
                    "workspace_id" to JsonPrimitive(ws), "user_id" to (requests[i]["user_id"] ?: JsonNull), "role" to JsonPrimitive("member"),
                ))
                ok("request", requests[i])
            }
            p.size == 2 && p[0] == "invite" -> {
                val i = tables.indexById("workspace_invitations", p[1])
                if (i < 0) return json(404, """{"error":"Not found"}""")
                when (method) {
                    "DELETE" -> { invites.removeAt(i); json(200, """{"ok":true}""") }
                    "POST" -> json(200, JsonObject(mapOf("email" to (invites[i]["email"] ?: JsonNull))).toString())
                    else -> null
                }
            }
            else -> null
        }
    }

    /** The permission profiles, grants and overrides of the caller's workspace, and which profile each member is on;
     *  403 for anyone but an owner or admin. */
    private fun permissions(request: RecordedRequest, method: String, body: JsonObject, part: String?): MockResponse? {
        val user = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
        val ws = workspaceOf(user)
        val members = tables.rows("workspace_members")
        val role = members.firstOrNull { Tables.text(it["user_id"]) == user && Tables.text(it["workspace_id"]) == ws }?.let { Tables.text(it["role"]) }
        if (role != "owner" && role != "admin") return json(403, """{"error":"Only owners and admins manage permissions"}""")
        val url = request.requestUrl!!
        fun q(name: String) = url.queryParameter(name)
        fun same(row: JsonObject, fields: Map<String, String?>) = fields.all { (k, v) -> Tables.text(row[k]) == v }
        fun upsert(table: String, fields: Map<String, String?>, scope: JsonElement?) {
            tables.rows(table).removeIf { same(it, fields) }
            tables.insert(table, fields.mapValues { JsonPrimitive(it.value) } + ("scope" to (scope ?: JsonNull)))
        }
        return when {
            part == null && method == "GET" -> json(200, JsonObject(mapOf(
                "profiles" to JsonArray(tables.rows("permission_profiles").filter { Tables.text(it["workspace_id"]).let { w -> w == null || w == ws } }),
                "members" to JsonArray(members.filter { Tables.text(it["workspace_id"]) == ws }.map { m ->
                    val profile = tables.byId("profiles", Tables.text(m["user_id"]))
                    JsonObject(mapOf(
                        "id" to (m["id"] ?: JsonNull), "userId" to (m["user_id"] ?: JsonNull), "role" to (m["role"] ?: JsonNull),
                        "permissionProfileId" to (m["permission_profile_id"] ?: JsonNull),
                        "profile" to JsonObject(listOf("full_name", "email", "avatar_url").associateWith { profile?.get(it) ?: JsonNull }),
                    ))
                }),
                "grants" to JsonArray(tables.rows("permission_grants")),
                "overrides" to JsonArray(tables.rows("permission_overrides")),
            )).toString())
            part == "grants" && method == "PUT" -> {
                upsert("permission_grants", mapOf("profile_id" to Tables.text(body["profileId"]),
                    "resource" to Tables.text(body["resource"]), "action" to Tables.text(body["action"])), body["scope"])
                json(200, """{"ok":true}""")
            }
            part == "overrides" && method == "PUT" -> {
                upsert("permission_overrides", mapOf("user_id" to Tables.text(body["userId"]),
                    "resource" to Tables.text(body["resource"]), "action" to Tables.text(body["action"])), body["scope"])
                json(200, """{"ok":true}""")
            }
            part == "overrides" && method == "DELETE" -> {
                tables.rows("permission_overrides").removeIf { same(it, mapOf("user_id" to q("userId"), "resource" to q("resource"), "action" to q("action"))) }
                json(200, """{"ok":true}""")
            }
            part == "profiles" && method == "POST" -> ok("profile", tables.insert("permission_profiles", mapOf(
                "workspace_id" to JsonPrimitive(ws), "is_system" to JsonPrimitive(false), "color" to JsonNull,
            ) + body))
            part == "profiles" && method == "DELETE" -> {
                if (!tables.rows("permission_profiles").removeIf { Tables.text(it["id"]) == q("id") }) return json(404, """{"error":"Not found"}""")
                tables.rows("permission_grants").removeIf { Tables.text(it["profile_id"]) == q("id") }
                members.replaceAll { if (Tables.text(it["permission_profile_id"]) == q("id")) JsonObject(it + ("permission_profile_id" to JsonNull)) else it }
                json(200, """{"ok":true}""")
            }
            part == "members" && method == "PATCH" -> {
                val i = tables.indexById("workspace_members", Tables.text(body["memberId"]))
                if (i < 0) return json(404, """{"error":"Not found"}""")
                members[i] = JsonObject(members[i] + ("permission_profile_id" to (body["profileId"] ?: JsonNull)))
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }

    /** The caller's notification preferences, kept by user: a row per event, channel and account holding the deliveries set on it.
     *  A PUT sets one delivery of one row (null clears it), a DELETE drops a row or (`all`) every row; each answers
     *  the whole list, as GET does, with the accounts kept beside it and, under `email`, the mailboxes connected at
     *  /api/<provider>/status ({id, username}). */
    private fun notificationPreferences(method: String, body: JsonObject, user: String): MockResponse? {
        val key = "api.example/api/notifications/preferences/$user"
        val kept = store[key] as? JsonObject ?: JsonObject(mapOf("preferences" to JsonArray(emptyList()), "accounts" to JsonObject(emptyMap())))
        val rows = (kept["preferences"] as? JsonArray).orEmpty().map { it as JsonObject }
        val scope = listOf("event_key", "channel", "account_id")
        fun mine(row: JsonObject) = scope.all { Tables.text(row[it]) == Tables.text(body[it]) }
        val next = when (method) {
            "GET" -> rows
            "PUT" -> {
                val at = rows.indexOfFirst(::mine)
                val row = JsonObject((if (at >= 0) rows[at] else JsonObject(scope.associateWith { body[it] ?: JsonNull })) + (body - scope.toSet()))
                if (at >= 0) rows.toMutableList().also { it[at] = row } else rows + row
            }
            "DELETE" -> if (Tables.text(body["all"]) == "true") emptyList() else rows.filterNot(::mine)
            else -> return null
        }
        if (method != "GET") store[key] = JsonObject(kept + ("preferences" to JsonArray(next)))
        val accounts = (kept["accounts"] as? JsonObject).orEmpty()
        val served = (accounts["email"] as? JsonArray).orEmpty()
        val email = served + connectedMailboxes(store).filter { m -> served.none { (it as? JsonObject)?.get("id") == m["id"] } }
            .map { JsonObject(mapOf("id" to it["id"]!!, "username" to it["email"]!!)) }
        return json(200, JsonObject(kept + ("preferences" to JsonArray(next)) + ("accounts" to JsonObject(accounts + ("email" to JsonArray(email))))).toString())
    }

    /** Website chat: its settings (PATCH merges, a POST rotates the embed key), each answered as {settings}; and its
     *  channels, listed as {channels}, a new one answered as {channel}, changed by id, removed by ?id=. */
    private fun websiteChat(request: RecordedRequest, method: String, body: JsonObject, part: String): MockResponse? {
        fun newKey() = JsonPrimitive("wc_" + UUID.randomUUID().toString().replace("-", ""))
        if (part == "settings") {
            val key = "api.example/api/website-chat/settings"
            val kept = store[key] as? JsonObject ?: JsonObject(mapOf(
                "enabled" to JsonPrimitive(false), "embed_key" to newKey(),
                "position_anchor" to JsonPrimitive("bottom"), "position_offset" to JsonPrimitive(1.0),
            ))
            store[key] = when (method) {
                "GET" -> kept
                "PATCH" -> JsonObject(kept + (body - "embed_key"))
                "POST" -> JsonObject(kept + ("embed_key" to newKey()))
                else -> return null
            }
            return ok("settings", store[key]!!)
        }
        val key = "api.example/api/website-chat/channels"
        val all = (store[key] as? JsonArray).orEmpty().map { it as JsonObject }
        val id = request.requestUrl!!.queryParameter("id") ?: Tables.text(body["id"])
        val i = all.indexOfFirst { Tables.text(it["id"]) == id }
        return when (method) {
            "GET" -> json(200, JsonObject(mapOf("channels" to JsonArray(all))).toString())
            "POST" -> {
                val channel = JsonObject(mapOf(
                    "id" to JsonPrimitive(UUID.randomUUID().toString()), "is_enabled" to JsonPrimitive(true),
                    "sort_order" to JsonPrimitive(all.size), "created_at" to now(),
                ) + body)
                store[key] = JsonArray(all + channel)
                ok("channel", channel)
            }
            "PATCH" -> if (i < 0) json(404, """{"error":"Not found"}""") else {
                val channel = JsonObject(all[i] + (body - "id"))
                store[key] = JsonArray(all.toMutableList().also { it[i] = channel })
                ok("channel", channel)
            }
            "DELETE" -> if (i < 0) json(404, """{"error":"Not found"}""") else {
                store[key] = JsonArray(all.filterIndexed { at, _ -> at != i })
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }

    /** Website tracking's settings, kept and answered as {settings}: a PATCH merges, a POST makes a new embed key, which
     *  the embed snippet carries. */
    private fun websiteTracking(method: String, body: JsonObject): MockResponse? {
        val key = "api.example/api/website-tracking/settings"
        fun newKey() = "trk_" + UUID.randomUUID().toString().replace("-", "").take(12)
        fun snippet(embedKey: String) = "<script src=\"https://api.example/t.js\" data-key=\"$embedKey\" async></script>"
        val kept = ((store[key] as? JsonObject)?.get("settings") as? JsonObject) ?: newKey().let {
            JsonObject(mapOf("enabled" to JsonPrimitive(false), "embed_key" to JsonPrimitive(it), "embed_snippet" to JsonPrimitive(snippet(it))))
        }
        val settings = when (method) {
            "GET" -> kept
            "PATCH" -> JsonObject(kept + (body - "embed_key" - "embed_snippet"))
            "POST" -> newKey().let { new ->
                val old = Tables.text(kept["embed_key"])
                val shown = Tables.text(kept["embed_snippet"])?.let { if (old.isNullOrEmpty()) it else it.replace(old, new) } ?: snippet(new)
                JsonObject(kept + mapOf("embed_key" to JsonPrimitive(new), "embed_snippet" to JsonPrimitive(shown)))
            }
            else -> return null
        }
        store[key] = JsonObject(mapOf("settings" to settings))
        return ok("settings", settings)
    }

    private fun signatures(method: String, body: JsonObject, id: String?, url: HttpUrl, user: String?): MockResponse? {
        val key = "api.example/api/mail/signatures"
        val all = (store[key] as? JsonArray).orEmpty().map { it.jsonObject }
        // A signature is its maker's (one kept with no maker is everyone's).
        fun own(s: JsonObject) = Tables.text(s["user_id"]).let { it == null || it == user }
        // A signature made without an account is the provider's: it shows for every mailbox of that provider.
        fun inMailbox(s: JsonObject, provider: String?, account: String?) = Tables.text(s["provider"]) == provider &&
            (account == null || Tables.text(s["accountId"]).let { it == null || it == account })
        fun save(list: List<JsonObject>, changed: JsonObject): MockResponse {
            // One default per mailbox: the one made default clears the others of its mailbox.
            val isDefault = Tables.text(changed["isDefault"]) == "true"
            store[key] = JsonArray(list.map {
                if (isDefault && it !== changed && own(it) && inMailbox(it, Tables.text(changed["provider"]), Tables.text(changed["accountId"])))
                    JsonObject(it + ("isDefault" to JsonPrimitive(false))) else it
            })
            return ok("signature", changed)
        }
        val i = all.indexOfFirst { Tables.text(it["id"]) == id && own(it) }
        return when {
            id == null && method == "GET" -> {
                val provider = url.queryParameter("provider")?.ifEmpty { null }
                val mine = all.filter { own(it) && (provider == null || inMailbox(it, provider, url.queryParameter("accountId")?.ifEmpty { null })) }
                json(200, JsonObject(mapOf("signatures" to JsonArray(mine), "syncedAt" to JsonNull)).toString())
            }
            id == null && method == "POST" -> {
                val s = JsonObject(mapOf(
                    "id" to JsonPrimitive(UUID.randomUUID().toString()), "isDefault" to JsonPrimitive(false), "accountId" to JsonNull, "user_id" to JsonPrimitive(user),
                    "created_at" to now(), "updated_at" to now(),
                ) + body)
                save(all + s, s)
            }
            id == null -> null
            i < 0 -> json(404, """{"error":"Not found"}""")
            method == "GET" -> ok("signature", all[i])
            method == "PATCH" || method == "PUT" -> {
                val s = JsonObject(all[i] + (body - "id") + ("updated_at" to now()))
                save(all.toMutableList().also { it[i] = s }, s)
            }
            method == "DELETE" -> {
                store[key] = JsonArray(all.filterIndexed { at, _ -> at != i })
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }

    private fun vault(request: RecordedRequest, method: String, body: JsonObject, p: List<String>): MockResponse? {
        val user = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
        // The stored password never goes out with an item; only a reveal answers it.
        fun item(row: JsonObject) = ok("item", JsonObject(row - "password"))
        if (p.isEmpty()) return if (method != "POST") null else item(tables.insert("vault_items", mapOf(
            "scope" to JsonPrimitive("internal"), "contact_ids" to JsonArray(emptyList()), "company_ids" to JsonArray(emptyList()),
            "allowed_user_ids" to JsonNull,
        ) + body + ("created_by" to JsonPrimitive(user))))
        val rows = tables.rows("vault_items")
        val i = tables.indexById("vault_items", p[0])
        if (i < 0) return json(404, """{"error":"Not found"}""")
        return when {
            p.size == 1 && method == "PATCH" -> {
                rows[i] = JsonObject(rows[i] + (body - "id" - "created_by") + ("updated_at" to now()))
                item(rows[i])
            }
            p.size == 1 && method == "DELETE" -> {
                rows.removeAt(i)
                json(200, """{"ok":true}""")
            }
            p.size == 2 && p[1] == "reveal" && method == "POST" -> {
                val who = auth.users.values.firstOrNull { it.id == user }
                tables.insert("vault_reveals", mapOf(
                    "item_id" to JsonPrimitive(p[0]), "user_id" to JsonPrimitive(user),
                    "user_email" to JsonPrimitive(who?.email), "user_name" to JsonPrimitive(who?.fullName?.ifEmpty { null }),
                ))
                val reveals = tables.rows("vault_reveals").filter { Tables.text(it["item_id"]) == p[0] }.reversed()
                json(200, JsonObject(mapOf("password" to (rows[i]["password"] ?: JsonNull), "reveals" to JsonArray(reveals))).toString())
            }
            else -> null
        }
    }

    /** Tutorial courses, the tutorial_courses rows the library reads with their tutorial_course_items: a POST makes one
     *  of the caller's, last in order, answered as {course}; its items take a video at the end (POST `videoId`) or let
     *  one go (DELETE ?videoId=); a deleted course takes its items with it. */
    private fun courses(request: RecordedRequest, method: String, body: JsonObject, id: String?, part: String?): MockResponse? {
        val user = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
        val items = tables.rows("tutorial_course_items")
        fun next(rows: List<JsonObject>) = JsonPrimitive((rows.maxOfOrNull { Tables.text(it["position"])?.toIntOrNull() ?: 0 } ?: 0) + 1)
        if (id == null) return if (method != "POST") null else ok("course", tables.insert("tutorial_courses",
            body - "id" + mapOf("user_id" to JsonPrimitive(user), "position" to next(tables.rows("tutorial_courses")))))
        if (tables.indexById("tutorial_courses", id) < 0) return json(404, """{"error":"Not found"}""")
        val video = Tables.text(body["videoId"]) ?: request.requestUrl!!.queryParameter("videoId")
        fun inCourse(it: JsonObject) = Tables.text(it["course_id"]) == id
        when {
            part == null && method == "DELETE" -> { tables.rows("tutorial_courses").removeAt(tables.indexById("tutorial_courses", id)); items.removeAll(::inCourse) }
            part == "items" && method == "POST" -> tables.insert("tutorial_course_items",
                mapOf("course_id" to JsonPrimitive(id), "video_id" to JsonPrimitive(video), "position" to next(items.filter(::inCourse))))
            part == "items" && method == "DELETE" -> items.removeAll { inCourse(it) && Tables.text(it["video_id"]) == video }
            else -> return null
        }
        return json(200, """{"ok":true}""")
    }

    /** A rename or delete of a video also writes its videos row (the media and meetings screens read it there); the
     *  plain store then does its part when it holds the video too. */
    private fun video(method: String, body: JsonObject, id: String): MockResponse? {
        if (tables.indexById("videos", id) < 0) return null
        val answer = tables.write(method, "videos", id, body, "video")
        val listed = (store["api.example/api/videos"] as? JsonArray).orEmpty().any { Tables.text((it as? JsonObject)?.get("id")) == id }
        return if (listed || store.containsKey("api.example/api/videos/$id")) null else answer
    }
}
