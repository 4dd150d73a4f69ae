// Stand-in for the product API's computed reads behind insights (api.example), not the real server: reports
// (`/api/reports/overview|pipeline|team|revenue|calls|outreach|timing|channels|goals`, narrowed to `user_id`'s records or `team_id`'s members'; overview's TCV: the won deals' amounts; goals: each goal's current and target under its name, as the Goals tab draws figures; a person's goal counts theirs, a team's its members'), a saved report with its figures (`/api/reports/custom/<id>`: each widget's metrics without a breakdown over its range (a Me widget's: the signed-in user's), under its title, else the metric's label; a name two share is told apart by whose and the range, put before it as a tile's one line keeps its start), goal attainment (whose as for the Goals tab) and the metrics goals can track (the goal bundles' among them)
// (`/api/goals/attainment`, `/api/goals/metrics`), team activity (`/api/workspace/member-activity[/<user>]`) and
// website analytics (`/api/website-tracking/analytics`: engagement and the referring hosts). Each is counted, summed and rated here from the PostgREST
// stand-in's rows (deals and their stages, calls, LinkedIn messages and mail, sequences and their enrolments, Stripe
// subscriptions and payments (a payment with its company), activity logs, website visitors, members)
// and the resource store's (tasks, calendar events, goals, mail threads), over the period asked for. An answer stored at the path
// itself wins (how a test sets up or fails one read).
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.roundToInt

class InsightsApi(private val tables: Tables, private val store: MutableMap<String, JsonElement>, private val auth: AuthStandIn) {

    /** The answer for a GET of [path] on the product API, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String): MockResponse? {
        if (request.method != "GET") return null
        val p = path.trimEnd('/')
        // The saved reports (kept by the resource store as a list) in the envelope the app reads.
        if (p == "/api/reports/custom" && store["api.example$p"] !is JsonObject) return json(200, buildJsonObject { put("reports", JsonArray(listAt(p))) }.toString())
        if (store.containsKey("api.example$p")) return null
        // A saved report (an item of the list) with its figures: each of its widgets without a breakdown gives each metric's value
        // over the widget's range (a person's scope: theirs; "me": the caller's), keyed by the widget's title, else the metric's label (two alike: whose and the range before it).
        listAt("/api/reports/custom").firstOrNull { "/api/reports/custom/" + Tables.text(it["id"]) == p }?.let { r -> return synchronized(tables) {
            json(200, JsonObject(r + keyed(listAt("$p/widgets").filter { Tables.text((it["config"] as? JsonObject)?.get("breakdown")) == "none" }.flatMap { w ->
                val c = w["config"] as JsonObject
                val scope = c["scope"] as? JsonObject
                (c["metrics"] as? JsonArray).orEmpty().mapNotNull { Tables.text((it as? JsonObject)?.get("key") ?: it) }.map { key ->
                    (Tables.text(w["title"])?.ifBlank { null } ?: METRICS.firstOrNull { it.first == key }?.second ?: key).let { n -> n to listOfNotNull(
                        scopeName(Tables.text(scope?.get("type")), Tables.text(scope?.get("id"))), periodLabel(Tables.text(c["range"])), n).joinToString(" · ") } to
                        JsonPrimitive(metricValue(key, window(Tables.text(c["range"])), if (Tables.text(scope?.get("type")) == "me") auth.userId(request)?.let(::setOf) else whose(Tables.text(scope?.get("type")), Tables.text(scope?.get("id")))))
                }
            })).toString())
        } }
        val url = request.requestUrl!!
        return synchronized(tables) {
            when {
                p == "/api/reports/drilldown" -> drilldown(url)
                p == "/api/reports/overview" -> overview(url)
                p == "/api/reports/pipeline" -> pipeline(url)
                p == "/api/reports/team" -> team(url)
                p == "/api/reports/revenue" -> revenueReport()
                p == "/api/reports/calls" -> callsReport(url)
                p == "/api/reports/outreach" -> outreach(url)
                p == "/api/reports/timing" -> timing(url)
                p == "/api/reports/channels" -> channelsReport(url)
                // The goals that badge a report's figures, each with its metric's value over the report's period.
                // The Goals tab draws each goal's figures under its name (else its metric's label; two alike: and whose): current and target.
                p == "/api/reports/goals" -> json(200, buildJsonObject {
                    val goals = listAt("/api/goals").map { g ->
                        val key = Tables.text(g["metric_key"] ?: g["metric"]).orEmpty()
                        val user = whose(Tables.text(g["scope"]), Tables.text(g["scope_id"]))
                        JsonObject(g + mapOf("metric_key" to JsonPrimitive(key), "current" to JsonPrimitive(metricValue(key, window(url.queryParameter("period")), user))))
                    }
                    put("goals", JsonArray(goals))
                    keyed(goals.map { g -> (Tables.text(g["name"])?.ifBlank { null } ?: METRICS.firstOrNull { it.first == Tables.text(g["metric_key"]) }?.second ?: "Goal").let { n ->
                        n to listOfNotNull(n, scopeName(Tables.text(g["scope"]), Tables.text(g["scope_id"]))).joinToString(" · ") } to g }).forEach { (name, g) -> put(name,
                        buildJsonObject { put("current", g["current"]!!); put("target", g["target"] ?: JsonNull) }) }
                }.toString())
                p == "/api/goals/metrics" -> json(200, JsonArray(METRICS.map { (key, label, unit) ->
                    buildJsonObject { put("key", key); put("label", label); put("category", "sales"); put("unit", unit) }
                }).toString())
                p == "/api/goals/attainment" -> attainment(url)
                p == "/api/workspace/member-activity" -> json(200, buildJsonObject { put("members", JsonArray(members().map { member(it) })) }.toString())
                p.startsWith("/api/workspace/member-activity/") -> memberDetail(p.substringAfterLast('/'), url)
                p == "/api/website-tracking/analytics" -> website(url)
                else -> null
            }
        }
    }

    // ── Reading the rows ──

    private fun at(v: JsonElement?): Instant? = Tables.text(v)?.let { s ->
        runCatching { Instant.parse(s) }.getOrNull() ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
            ?: runCatching { LocalDate.parse(s.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
    }

    private fun num(v: JsonElement?) = Tables.text(v)?.toDoubleOrNull() ?: 0.0
    private fun listAt(path: String) = (store["api.example$path"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    private fun Instant?.within(w: ClosedRange<Instant>) = this != null && this in w

    /** The period's window, from its start to now (or to a past period's end). */
    private fun window(period: String?): ClosedRange<Instant> {
        val today = LocalDate.now(ZoneOffset.UTC)
        val now = Instant.now()
        fun from(d: LocalDate) = d.atStartOfDay().toInstant(ZoneOffset.UTC)
        val quarter = today.withDayOfMonth(1).withMonth((today.monthValue - 1) / 3 * 3 + 1)
        return when (period) {
            "today", "daily" -> from(today)..now
            "7d" -> now.minus(7, ChronoUnit.DAYS)..now
            "90d" -> now.minus(90, ChronoUnit.DAYS)..now
            "this_week", "weekly" -> from(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))..now
            "last_week" -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).let { from(it.minusWeeks(1))..from(it) }
            "this_month", "monthly" -> from(today.withDayOfMonth(1))..now
            "last_month" -> today.withDayOfMonth(1).let { from(it.minusMonths(1))..from(it) }
            "this_quarter", "quarterly" -> from(quarter)..now
            "last_quarter" -> from(quarter.minusMonths(3))..from(quarter)
            "this_year", "yearly" -> from(today.withDayOfYear(1))..now
            "last_12_months" -> from(today.minusMonths(12))..now
            else -> period?.split(":")?.takeIf { it.size == 3 && it[0] == "custom" }?.let { (_, a, b) ->
                runCatching { from(LocalDate.parse(a))..from(LocalDate.parse(b).plusDays(1)) }.getOrNull()
            } ?: now.minus(30, ChronoUnit.DAYS)..now
        }
    }

    private fun stages() = tables.rows("deal_stages")
    private fun won(d: JsonObject) = Tables.text(d["stage"]).let { s -> s == "closed_won" || stages().any { Tables.text(it["value"]) == s && Tables.text(it["is_won"]) == "true" } }
    private fun lost(d: JsonObject) = Tables.text(d["stage"]).let { s -> s == "closed_lost" || stages().any { Tables.text(it["value"]) == s && Tables.text(it["is_lost"]) == "true" } }
    private fun closedAt(d: JsonObject) = at(d["closed_at"]) ?: at(d["updated_at"])

    /** A deal's yearly value, as the app's deals list gives it: its amount (the contract's total) over the contract's months, times
     *  twelve; a one-time deal's whole amount. */
    private fun arr(d: JsonObject) = if (Tables.text(d["billing_cycle"]) == "one-time") num(d["amount"]) else num(d["amount"]) * 12 /
        maxOf(1.0, (Tables.text(d["contract_length"])?.toDoubleOrNull() ?: 1.0) * when (Tables.text(d["contract_length_unit"])) { "month" -> 1; "quarter" -> 3; "half-year" -> 6; else -> 12 })

    /** The deals in the scope asked for (`user_id`: that owner's; `team_id`: its members'). */
    private fun deals(url: HttpUrl) = tables.rows("deals").filter { d -> whose(url).has(Tables.text(d["owner_id"])) }

    /** The user ids a scope covers: a person's, or a team's members (its `team_members` rows); null (the workspace) for any other. */
    private fun whose(scope: String?, id: String?): Set<String>? = when (scope) {
        "user" -> id?.let(::setOf)
        "team" -> tables.rows("team_members").filter { Tables.text(it["team_id"]) == id }.mapNotNull { Tables.text(it["user_id"]) }.toSet()
        else -> null
    }
    /** Whose a figure is, as a name: "Me", a person's full name or a team's name; null for the workspace. */
    private fun scopeName(scope: String?, id: String?): String? = when (scope) {
        "me" -> "Me"
        "user" -> Tables.text(tables.byId("profiles", id)?.get("full_name"))
        "team" -> Tables.text(tables.byId("teams", id)?.get("name"))
        else -> null
    }
    private fun whose(url: HttpUrl) = url.queryParameter("user_id")?.let(::setOf) ?: url.queryParameter("team_id")?.let { whose("team", it) }
    private fun Set<String>?.has(id: String?) = this == null || id in this

    private fun winRate(closed: List<JsonObject>): Int {
        val w = closed.count { won(it) }
        val l = closed.count { lost(it) }
        return if (w + l == 0) 0 else (100.0 * w / (w + l)).roundToInt()
    }

    /** The workspace's recurring revenue from its active Stripe subscriptions (amounts in cents). */
    private fun revenue(): Map<String, Double> {
        val active = activeSubscriptions()
        val mrr = active.sumOf { monthly(it) }
        return mapOf("mrr" to round2(mrr), "arr" to round2(mrr * 12), "active_subscriptions" to active.size.toDouble())
    }

    /** A subscription's monthly value in the currency's units (Stripe keeps cents). */
    private fun monthly(s: JsonObject): Double {
        val total = num(s["amount"]) / 100 * (Tables.text(s["quantity"])?.toDoubleOrNull() ?: 1.0) * (1 - num(s["discount_percent"]) / 100)
        return when (Tables.text(s["interval"])) { "year" -> total / 12; "week" -> total * 52 / 12; "day" -> total * 365 / 12; else -> total }
    }

    private fun activeSubscriptions() = tables.rows("stripe_subscriptions").filter { Tables.text(it["status"]) in setOf("active", "trialing", "past_due") }

    /** Revenue: recurring revenue and its customers, what is about to churn, MRR by product and the payments (each with its company). */
    private fun revenueReport(): MockResponse {
        val active = activeSubscriptions()
        val r = revenue()
        val customers = active.mapNotNull { Tables.text(it["company_id"]) }.distinct().size
        val churning = active.filter { Tables.text(it["cancel_at_period_end"]) == "true" }
        val payments = tables.rows("stripe_payments")
        val settled = payments.filter { Tables.text(it["status"]) in setOf("succeeded", "paid", "failed") }
        return json(200, buildJsonObject {
            put("kpis", buildJsonObject {
                put("mrr", r.getValue("mrr")); put("arr", r.getValue("arr")); put("total_customers", customers)
                put("arpc", if (customers == 0) 0.0 else round2(r.getValue("mrr") / customers))
                put("churn_count", churning.size); put("churning_mrr", round2(churning.sumOf { monthly(it) }))
                put("payment_success_rate", if (settled.isEmpty()) 0 else (100.0 * settled.count { Tables.text(it["status"]) != "failed" } / settled.size).roundToInt())
            })
            put("subscriptions_count", active.size)
            put("mrr_by_product", JsonArray(active.groupBy { Tables.text(it["product_name"]) ?: "Other" }.map { (name, subs) ->
                buildJsonObject { put("name", name); put("mrr", round2(subs.sumOf { monthly(it) })); put("count", subs.size) }
            }.sortedByDescending { num(it["mrr"]) }))
            put("recent_payments", JsonArray(payments.map { p ->
                JsonObject(p + ("amount" to JsonPrimitive(round2((num(p["amount"]) - num(p["amount_refunded"])) / 100))) +
                    ("companies" to (tables.byId("companies", Tables.text(p["company_id"])) ?: JsonNull)))
            }))
        }.toString())
    }

    private fun round2(v: Double) = (v * 100).roundToInt() / 100.0

    private fun calls(w: ClosedRange<Instant>, user: Set<String>?) = tables.rows("call_logs").filter { c ->
        at(c["created_at"]).within(w) && user.has(Tables.text(c["user_id"] ?: c["owner_id"]))
    }

    private fun meetings(w: ClosedRange<Instant>, user: Set<String>?) = listAt("/api/calendar/events").filter { e ->
        Tables.text(e["status"]) != "cancelled" && (at(e["created"]) ?: at((e["start"] as? JsonObject)?.get("dateTime"))).within(w) &&
            (Tables.text(e["owner_user_id"]) == null || user.has(Tables.text(e["owner_user_id"])))
    }

    private fun tasksDone(w: ClosedRange<Instant>, user: Set<String>?) = listAt("/api/tasks").filter { t ->
        Tables.text(t["status"]) in setOf("complete", "completed", "done") && (at(t["completed_at"]) ?: at(t["updated_at"]) ?: at(t["created_at"])).within(w) &&
            user.has(Tables.text(t["owner_id"]))
    }

    // ── Reports ──

    private fun overview(url: HttpUrl): MockResponse {
        val w = window(url.queryParameter("period"))
        val user = whose(url)
        val calls = calls(w, user)
        val closed = deals(url).filter { (won(it) || lost(it)) && closedAt(it).within(w) }
        val wonDeals = closed.filter { won(it) }
        return json(200, buildJsonObject {
            put("funnel", buildJsonObject {
                put("people_contacted", calls.filter { Tables.text(it["direction"]) != "inbound" }.mapNotNull { Tables.text(it["contact_id"]) }.distinct().size)
                put("replied", calls.filter { Tables.text(it["direction"]) == "inbound" }.mapNotNull { Tables.text(it["contact_id"]) }.distinct().size)
                put("meetings_booked", meetings(w, user).size)
                put("deals_created", deals(url).count { at(it["created_at"]).within(w) })
                put("deals_won", wonDeals.size)
                put("revenue", wonDeals.sumOf { num(it["amount"]) })
            })
            put("revenue", buildJsonObject { revenue().forEach { (k, v) -> put(k, v) }; put("tcv", wonDeals.sumOf { num(it["amount"]) }) })
            put("kpis", buildJsonObject { put("win_rate", winRate(closed)); put("deals_won", wonDeals.size) })
        }.toString())
    }

    private fun pipeline(url: HttpUrl): MockResponse {
        val all = deals(url)
        val open = all.filter { !won(it) && !lost(it) }
        val w = window(url.queryParameter("period"))
        val closed = all.filter { (won(it) || lost(it)) && closedAt(it).within(w) }
        val cycles = closed.filter { won(it) }.mapNotNull { d -> at(d["created_at"])?.let { c -> closedAt(d)?.let { Duration.between(c, it).toDays() } } }
        val byStage = stages().sortedBy { num(it["sort_order"]) }.map { s ->
            val rows = all.filter { Tables.text(it["stage"]) == Tables.text(s["value"]) }
            buildJsonObject {
                put("stage", s["value"] ?: JsonNull); put("label", s["label"] ?: s["name"] ?: JsonNull); put("color", s["color"] ?: JsonNull)
                put("count", rows.size)
                put("total_amount", rows.sumOf { num(it["amount"]) }); put("total_arr", rows.sumOf { arr(it) }); put("total_mrr", round2(rows.sumOf { arr(it) } / 12))
            }
        }
        val value = open.sumOf { num(it["amount"]) }
        val yearly = open.sumOf { arr(it) }
        return json(200, buildJsonObject {
            put("deals_by_stage", JsonArray(byStage))
            put("kpis", buildJsonObject {
                put("open_deals", open.size); put("win_rate", winRate(closed))
                put("avg_cycle_days", if (cycles.isEmpty()) 0.0 else cycles.average().roundToInt().toDouble())
                put("pipeline_value", value); put("pipeline_arr", yearly); put("pipeline_mrr", round2(yearly / 12))
                put("avg_deal_size", if (open.isEmpty()) 0.0 else round2(value / open.size))
                put("avg_deal_arr", if (open.isEmpty()) 0.0 else round2(yearly / open.size))
                put("avg_deal_mrr", if (open.isEmpty()) 0.0 else round2(yearly / 12 / open.size))
            })
        }.toString())
    }

    /** Each member's calls, finished tasks, won deals, emails and LinkedIn messages sent over the period, in buckets of the grain asked for. */
    private fun team(url: HttpUrl): MockResponse {
        val w = window(url.queryParameter("period"))
        val grain = url.queryParameter("grain") ?: "week"
        val zone = ZoneOffset.UTC
        fun bucket(i: Instant): LocalDate = i.atZone(zone).toLocalDate().let { d ->
            when (grain) { "day" -> d; "month" -> d.withDayOfMonth(1); else -> d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) }
        }
        val starts = generateSequence(bucket(w.start)) { d -> when (grain) { "day" -> d.plusDays(1); "month" -> d.plusMonths(1); else -> d.plusWeeks(1) } }
            .takeWhile { !it.atStartOfDay().toInstant(zone).isAfter(w.endInclusive) }.toList()
        val columns = listOf(Triple("calls", "Calls", "phone"), Triple("tasks_done", "Tasks done", "tasks"), Triple("deals_won", "Deals won", "deals"),
            Triple("emails_sent", "Emails sent", "email"), Triple("linkedin_sent", "Messages sent", "linkedin"))
        val sent = messages().filter { it.by != null && it.at in w }
        val members = members().filter { m -> whose(url).has(Tables.text(m["user_id"])) }
        return json(200, buildJsonObject {
            put("grain", grain)
            put("range", buildJsonObject { put("label", periodLabel(url.queryParameter("period"))) })
            put("columns", JsonArray(columns.map { (k, l, g) -> buildJsonObject { put("key", k); put("label", l); put("group", g); put("effort", k != "deals_won") } }))
            put("buckets", JsonArray(starts.map { buildJsonObject { put("start", it.toString()) } }))
            put("members", JsonArray(members.map { m ->
                val id = Tables.text(m["user_id"])
                val profile = tables.byId("profiles", id)
                val times = listOf(
                    calls(w, id?.let(::setOf)).mapNotNull { at(it["created_at"]) },
                    tasksDone(w, id?.let(::setOf)).mapNotNull { at(it["completed_at"]) ?: at(it["updated_at"]) ?: at(it["created_at"]) },
                    tables.rows("deals").filter { Tables.text(it["owner_id"]) == id && won(it) }.mapNotNull { closedAt(it) }.filter { it in w },
                    sent.filter { it.channel == "email" && it.by == id }.map { it.at }, sent.filter { it.channel == "linkedin" && it.by == id }.map { it.at },
                )
                val values = starts.map { b -> times.map { list -> list.count { bucket(it) == b } } }
                val totals = times.map { it.size }
                buildJsonObject {
                    put("user_id", id); put("name", profile?.get("full_name") ?: profile?.get("email") ?: JsonNull)
                    put("active", totals.sum() > 0)
                    put("totals", JsonArray(totals.map { JsonPrimitive(it) }))
                    put("values", JsonArray(values.map { row -> JsonArray(row.map { JsonPrimitive(it) }) }))
                }
            }))
        }.toString())
    }

    /** Outreach: what went out over the period on the channels kept here (calls, LinkedIn messages) and what came
     *  back, then each sequence with its enrolments. */
    private fun outreach(url: HttpUrl): MockResponse {
        val w = window(url.queryParameter("period"))
        val user = whose(url)
        val calls = calls(w, user)
        val dials = calls.filter { Tables.text(it["direction"]) != "inbound" }
        val messages = tables.rows("linkedin_messages").filter { at(it["sent_at"] ?: it["created_at"]).within(w) }
        val connected = dials.count { num(it["duration"]) >= CONNECT || Tables.text(it["disposition"]) in setOf("connected", "answered") }
        val enrolments = tables.rows("sequence_enrollments")
        return json(200, buildJsonObject {
            put("activity", buildJsonObject {
                put("calls_made", dials.size)
                put("linkedin_dms_sent", messages.count { Tables.text(it["is_outbound"]) == "true" })
                put("replies_received", messages.count { Tables.text(it["is_outbound"]) != "true" } + calls.count { Tables.text(it["direction"]) == "inbound" })
            })
            put("rates", buildJsonObject { put("connect", if (dials.isEmpty()) 0.0 else round2(100.0 * connected / dials.size)) })
            put("sequences", JsonArray(tables.rows("sequences").filter { user.has(Tables.text(it["user_id"])) }.map { q ->
                val mine = enrolments.filter { Tables.text(it["sequence_id"]) == Tables.text(q["id"]) }
                buildJsonObject {
                    put("id", q["id"] ?: JsonNull); put("name", q["name"] ?: JsonNull); put("status", q["status"] ?: JsonNull)
                    put("enrolled", mine.size)
                    put("contacted", mine.count { Tables.text(it["status"]) !in setOf(null, "pending", "scheduled") })
                    put("completed", mine.count { Tables.text(it["status"]) == "completed" })
                    put("meetings", mine.count { "meeting" in Tables.text(it["status"]).orEmpty() })
                }
            }))
        }.toString())
    }

    /** A message of the outreach kept here (LinkedIn, mail): its channel, when, whether it went out, its conversation
     *  and the person on the other side. */
    private data class Message(val channel: String, val at: Instant, val outbound: Boolean, val conversation: String, val contact: String?, val by: String? = null)

    /** The LinkedIn messages, and the mail threads' messages (a thread without its messages held counts its last one);
     *  mail is ours when it is from a member's address. One of ours is [Message.by] that member (LinkedIn: who synced its conversation). */
    private fun messages(): List<Message> {
        val convos = tables.rows("linkedin_conversations").associateBy { Tables.text(it["id"]) }
        val linkedIn = tables.rows("linkedin_messages").mapNotNull { m ->
            val c = Tables.text(m["conversation_id"]) ?: return@mapNotNull null
            val outbound = Tables.text(m["is_outbound"]) == "true"
            Message("linkedin", at(m["sent_at"] ?: m["created_at"]) ?: return@mapNotNull null, outbound, c,
                Tables.text(convos[c]?.get("contact_id")), Tables.text(convos[c]?.get("synced_by")).takeIf { outbound })
        }
        val ours = tables.rows("profiles").mapNotNull { p -> Tables.text(p["email"])?.lowercase()?.let { it to Tables.text(p["id"]) } }.toMap()
        fun contactOf(email: String?) = tables.rows("contacts").firstOrNull { Tables.text(it["email"])?.lowercase() == email }?.let { Tables.text(it["id"]) }
        val threads = ((store["api.example/api/gmail/threads"] as? JsonObject)?.get("threads") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val mail = threads.flatMap { t ->
            val id = Tables.text(t["thread_id"] ?: t["id"]) ?: return@flatMap emptyList()
            val held = ((store["api.example/api/gmail/threads/$id"] as? JsonObject)?.get("messages") as? JsonArray)?.mapNotNull { it as? JsonObject }
                ?: listOf(JsonObject(mapOf("from_email" to (t["last_message_from_email"] ?: t["from_email"] ?: JsonNull), "sent_at" to (t["last_message_at"] ?: JsonNull))))
            held.mapNotNull { m ->
                val from = Tables.text(m["from_email"])?.lowercase()
                val outbound = from in ours
                Message("email", at(m["sent_at"] ?: m["date"]) ?: return@mapNotNull null, outbound, id,
                    Tables.text(t["contact_id"]) ?: contactOf(if (outbound) Tables.text(m["to_email"])?.lowercase() else from), ours[from.orEmpty()])
            }
        }
        return linkedIn + mail
    }

    /** A person's time zone: their `timezone`, or the one of their location's US state ("Seattle, WA"). */
    private fun zoneOf(contact: String?): ZoneId? {
        val c = tables.byId("contacts", contact) ?: return null
        Tables.text(c["timezone"])?.let { z -> runCatching { ZoneId.of(z) }.getOrNull()?.let { return it } }
        val state = Tables.text(c["location"])?.substringAfterLast(',')?.trim()?.uppercase() ?: return null
        return STATE_ZONES.entries.firstOrNull { state in it.value.split(' ') }?.let { ZoneId.of(it.key) }
    }

    /** Timing: the period's sends by day of week and hour, in each person's time (`basis=recipient`) or the viewer's
     *  (`tz`), and how many drew a reply within [REPLY_DAYS] days before the next message out; per channel, with the
     *  best and weakest slots once a slot has [MIN_SENDS] sends, a rate shrunk toward the average by that many. */
    private fun timing(url: HttpUrl): MockResponse {
        val w = window(url.queryParameter("period"))
        val recipient = url.queryParameter("basis") != "viewer"
        val viewer = runCatching { ZoneId.of(url.queryParameter("tz")) }.getOrDefault(ZoneOffset.UTC)
        val all = messages()
        val threads = all.groupBy { it.channel to it.conversation }.mapValues { (_, l) -> l.sortedBy { it.at } }
        fun answered(s: Message) = threads.getValue(s.channel to s.conversation).let { l -> l.getOrNull(l.indexOf(s) + 1) }
            ?.let { !it.outbound && Duration.between(s.at, it.at).toDays() < REPLY_DAYS } == true
        fun view(sends: List<Message>): JsonObject {
            val placed = sends.mapNotNull { s -> (if (recipient) zoneOf(s.contact) else viewer.takeIf { s.contact != null })?.let { s.at.atZone(it) to answered(s) } }
            val average = if (placed.isEmpty()) 0.0 else placed.count { it.second }.toDouble() / placed.size
            fun figures(list: List<Pair<ZonedDateTime, Boolean>>) = buildJsonObject {
                put("sends", list.size); put("responses", list.count { it.second })
                put("rate", if (list.isEmpty()) 0.0 else list.count { it.second }.toDouble() / list.size)
            }
            fun shrunk(list: List<Pair<ZonedDateTime, Boolean>>) = (list.count { it.second } + MIN_SENDS * average) / (list.size + MIN_SENDS)
            fun <K> ranked(key: (ZonedDateTime) -> K, fields: (K) -> Map<String, JsonElement>) = placed.groupBy { key(it.first) }
                .filterValues { it.size >= MIN_SENDS }.entries.sortedByDescending { shrunk(it.value) }.map { JsonObject(figures(it.value) + fields(it.key)) }
            fun dow(t: ZonedDateTime) = t.dayOfWeek.value % 7
            val hours = ranked({ it.hour }) { mapOf("hour" to JsonPrimitive(it)) }
            return buildJsonObject {
                put("totals", figures(placed))
                put("grid", JsonArray((0 until 7).map { d -> JsonArray((0 until 24).map { h -> figures(placed.filter { dow(it.first) == d && it.first.hour == h }) }) }))
                put("best", buildJsonObject {
                    put("windows", JsonArray(ranked({ dow(it) to it.hour }) { (d, h) -> mapOf("dow" to JsonPrimitive(d), "hour" to JsonPrimitive(h)) }))
                    put("hours", JsonArray(hours))
                    put("days", JsonArray(ranked({ dow(it) }) { mapOf("dow" to JsonPrimitive(it)) }))
                    put("worst_hours", JsonArray(if (hours.size > 3) hours.takeLast(3).reversed() else emptyList()))
                })
                put("coverage", buildJsonObject { put("total", sends.size) })
            }
        }
        val sends = all.filter { it.outbound && it.at.within(w) }
        val overall = view(sends)
        return json(200, JsonObject(overall + mapOf(
            "channels" to buildJsonObject {
                put("all", overall)
                put("email", view(sends.filter { it.channel == "email" })); put("linkedin", view(sends.filter { it.channel == "linkedin" }))
                // Connection invites are not kept here: none went out.
                put("linkedin_connect", view(emptyList()))
            },
            "min_sends" to JsonPrimitive(MIN_SENDS), "reply_window_days" to JsonPrimitive(REPLY_DAYS),
        )).toString())
    }

    /** Channels: for each channel its people were reached on over the period (LinkedIn, mail), those people, their deals,
     *  the deals won and their revenue (`metric`: mrr, arr or the amount); revenue split and weekly pipeline by channel;
     *  where open deals sit. No stage transitions are logged, so where lost deals died is not known. */
    private fun channelsReport(url: HttpUrl): MockResponse {
        val w = window(url.queryParameter("period"))
        val metric = url.queryParameter("metric") ?: "mrr"
        val touched = messages().filter { it.at.within(w) && it.contact != null }
        val deals = deals(url)
        val links = tables.rows("deal_contacts")
        fun dealsOf(people: Set<String?>) = deals.filter { d -> links.any { Tables.text(it["deal_id"]) == Tables.text(d["id"]) && Tables.text(it["contact_id"]) in people } }
        fun value(d: JsonObject) = when (metric) { "arr" -> arr(d); "mrr" -> round2(arr(d) / 12); else -> num(d["amount"]) }
        val names = listOf("linkedin" to "LinkedIn", "email" to "Email").filter { (key, _) -> touched.any { it.channel == key } }
        val rows = names.map { (key, name) ->
            val theirs = dealsOf(touched.filter { it.channel == key }.map { it.contact }.toSet())
            buildJsonObject {
                put("key", key); put("name", name); put("people", touched.filter { it.channel == key }.mapNotNull { it.contact }.distinct().size)
                put("deals", theirs.size); put("won", theirs.count { won(it) }); put("revenue", theirs.filter { won(it) }.sumOf { value(it) })
            }
        }
        val weeks = generateSequence(w.start.atZone(ZoneOffset.UTC).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))) { it.plusWeeks(1) }
            .takeWhile { !it.atStartOfDay().toInstant(ZoneOffset.UTC).isAfter(w.endInclusive) }.toList()
        val open = deals.filter { !won(it) && !lost(it) }
        val now = Instant.now()
        return json(200, buildJsonObject {
            put("channels", JsonArray(rows))
            put("revenue_split", buildJsonObject {
                put("unit", "currency")
                put("series", JsonArray(listOf(buildJsonObject { put("points", JsonArray(rows.map { r -> buildJsonObject { put("label", r["name"]!!); put("value", r["revenue"]!!) } })) })))
            })
            put("pipeline_trend", buildJsonObject {
                put("unit", "currency")
                put("categories", JsonArray(weeks.map { d -> buildJsonObject { put("label", "${d.month.name.take(3).lowercase().replaceFirstChar { it.titlecase(Locale.US) }} ${d.dayOfMonth}") } }))
                put("series", JsonArray(names.map { (key, name) ->
                    val points = weeks.map { d ->
                        val people = touched.filter { it.channel == key && it.at.atZone(ZoneOffset.UTC).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) == d }.map { it.contact }.toSet()
                        dealsOf(people).filter { it in open }.sumOf { value(it) }
                    }
                    buildJsonObject { put("label", name); put("unit", "currency"); put("total", points.sum()); put("points", JsonArray(points.map { v -> buildJsonObject { put("value", v) } })) }
                }))
            })
            put("losses", buildJsonObject {
                put("recording", false); put("total_lost", deals.count { lost(it) && closedAt(it).within(w) })
                put("stuck", JsonArray(stages().sortedBy { num(it["sort_order"]) }.mapNotNull { s ->
                    val here = open.filter { Tables.text(it["stage"]) == Tables.text(s["value"]) }.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    val ages = here.mapNotNull { d -> (at(d["updated_at"]) ?: at(d["created_at"]))?.let { Duration.between(it, now).toDays() } }.sorted()
                    buildJsonObject {
                        put("label", s["label"] ?: s["name"] ?: JsonNull); put("open", here.size); put("value", here.sumOf { num(it["amount"]) })
                        put("median_age_days", ages.getOrElse(ages.size / 2) { 0L })
                    }
                }))
            })
            put("notes", JsonArray(listOf(JsonPrimitive("A channel here is where its people were reached in this period: LinkedIn messages and mail."))))
        }.toString())
    }

    /** Figures under their names; a name that two share is told apart by what each is of (its second: the name with whose, or over what period), then by its place. */
    private fun <T> keyed(figures: List<Pair<Pair<String, String>, T>>): List<Pair<String, T>> {
        val names = figures.map { (n, _) -> if (figures.count { it.first.first == n.first } == 1) n.first else n.second }
        return figures.mapIndexed { i, (_, v) -> (if (names.count { it == names[i] } == 1) names[i] else "${names[i]} (${names.take(i + 1).count { it == names[i] }})") to v }
    }

    /** A period as the reports name it. */
    private fun periodLabel(period: String?) = PERIODS[period] ?: period?.split(":")?.takeIf { it.size == 3 && it[0] == "custom" }?.let { "${it[1]} to ${it[2]}" } ?: "Last 30 days"

    /** Calls: the dials of the period (and the one before) as calls, people and companies reached, by day, and the funnel
     *  from dial to meeting; a call connects on a pick-up disposition or [CONNECT] seconds, and is a conversation at
     *  [CONVERSATION] seconds. */
    private fun callsReport(url: HttpUrl): MockResponse {
        val w = window(url.queryParameter("period"))
        val user = whose(url)
        val company = url.queryParameter("company_id")
        fun companyOf(c: JsonObject) = Tables.text(tables.byId("contacts", Tables.text(c["contact_id"]))?.get("company_id"))
        fun dials(range: ClosedRange<Instant>) = calls(range, user).filter { Tables.text(it["direction"]) != "inbound" && (company == null || companyOf(it) == company) }
        fun seconds(c: JsonObject) = num(c["duration"] ?: c["duration_seconds"])
        fun disposition(c: JsonObject) = Tables.text(c["disposition"]).orEmpty().lowercase()
        fun meeting(c: JsonObject) = "meeting" in disposition(c)
        fun connected(c: JsonObject) = meeting(c) || disposition(c) in setOf("connected", "answered", "interested", "not_interested", "callback") || seconds(c) >= CONNECT
        fun voicemail(c: JsonObject) = !connected(c) && "voicemail" in disposition(c)
        val kinds = listOf<Pair<String, (JsonObject) -> Boolean>>(
            "total" to { _ -> true }, "connected" to ::connected, "meetings" to ::meeting, "voicemail" to ::voicemail,
            "no_answer" to { c -> !connected(c) && !voicemail(c) },
        )
        fun block(list: List<JsonObject>, key: (JsonObject) -> String?) = buildJsonObject {
            kinds.forEach { (k, test) -> put(k, list.filter(test).mapNotNull(key).distinct().size) }
        }
        fun blocks(list: List<JsonObject>, prefix: String) = mapOf(
            "${prefix}dials" to block(list) { Tables.text(it["id"]) },
            "${prefix}people" to block(list) { Tables.text(it["contact_id"]) },
            "${prefix}companies" to block(list) { companyOf(it) },
        )
        val now = dials(w)
        val span = Duration.between(w.start, w.endInclusive)
        val days = generateSequence(w.start.atZone(ZoneOffset.UTC).toLocalDate()) { it.plusDays(1) }
            .takeWhile { !it.atStartOfDay().toInstant(ZoneOffset.UTC).isAfter(w.endInclusive) }.toList()
        return json(200, JsonObject(blocks(now, "") + blocks(dials(w.start.minus(span)..w.start), "prev_") + mapOf(
            "daily" to JsonArray(days.map { d ->
                val on = now.filter { at(it["created_at"])!!.atZone(ZoneOffset.UTC).toLocalDate() == d }
                buildJsonObject {
                    put("date", d.toString()); put("label", "${d.month.name.take(3).lowercase().replaceFirstChar { it.titlecase(Locale.US) }} ${d.dayOfMonth}")
                    kinds.forEach { (k, test) -> put(k, on.count(test)) }
                    put("connect_rate", if (on.isEmpty()) 0.0 else round2(100.0 * on.count(::connected) / on.size))
                }
            }),
            "funnel" to buildJsonObject {
                put("dialled", now.size); put("connected", now.count(::connected))
                put("conversation", now.count { connected(it) && seconds(it) >= CONVERSATION }); put("meeting", now.count(::meeting))
                put("connect_seconds", CONNECT); put("conversation_seconds", CONVERSATION)
            },
        )).toString())
    }

    /**
     * The records behind a report figure (`metric`, over `period`, for `user_id` when given): the deals won or
     * closed, the deals created, the people called or calling back, or the people added, each with what its row
     * shows; `total` is the figure itself, `exact` whether it counts these records one for one.
     */
    private fun drilldown(url: HttpUrl): MockResponse {
        val key = url.queryParameter("metric").orEmpty()
        val w = window(url.queryParameter("period"))
        val user = whose(url)
        val companies = tables.rows("companies").associateBy { Tables.text(it["id"]) }
        val contacts = tables.rows("contacts").associateBy { Tables.text(it["id"]) }
        val mine = tables.rows("deals").filter { user.has(Tables.text(it["owner_id"])) }
        val deals: List<JsonObject>? = when (key) {
            "deals_closed", "deals_won", "revenue", "revenue_won" -> mine.filter { won(it) && closedAt(it).within(w) }
            "win_rate" -> mine.filter { (won(it) || lost(it)) && closedAt(it).within(w) }
            "deals_created", "pipeline_amount_created" -> mine.filter { at(it["created_at"]).within(w) }
            else -> null
        }
        val callsIn = calls(w, user)
        val people: List<JsonObject> = when (key) {
            "people_contacted", "calls_made" -> callsIn.filter { Tables.text(it["direction"]) != "inbound" }
                .mapNotNull { contacts[Tables.text(it["contact_id"])] }.distinct()
            "reply_rate" -> callsIn.filter { Tables.text(it["direction"]) == "inbound" }.mapNotNull { contacts[Tables.text(it["contact_id"])] }.distinct()
            "people_added" -> contacts.values.filter { at(it["created_at"]).within(w) && user.has(Tables.text(it["owner_id"])) }
            "meetings_booked" -> meetings(w, user).flatMap { e -> (e["attendees"] as? JsonArray).orEmpty() }
                .mapNotNull { a -> Tables.text((a as? JsonObject)?.get("email") ?: a)?.lowercase() }.distinct()
                .mapNotNull { email -> contacts.values.firstOrNull { Tables.text(it["email"])?.lowercase() == email } }
            else -> emptyList()
        }
        val currency = key in setOf("revenue", "revenue_won", "pipeline_amount_created")
        val records = deals?.map { d ->
            val co = companies[Tables.text(d["company_id"])]
            buildJsonObject {
                put("id", d["id"] ?: JsonNull); put("name", d["name"] ?: JsonNull); put("stage", d["stage"] ?: JsonNull)
                put("amount", d["amount"] ?: JsonNull); put("company_name", co?.get("name") ?: JsonNull); put("company_logo_url", co?.get("logo_url") ?: JsonNull)
            }
        } ?: people.map { c ->
            buildJsonObject {
                put("id", c["id"] ?: JsonNull); put("name", c["name"] ?: JsonNull); put("email", c["email"] ?: JsonNull)
                put("job_title", c["job_title"] ?: JsonNull); put("image_url", c["image_url"] ?: JsonNull); put("status", c["status"] ?: JsonNull)
                put("company_name", companies[Tables.text(c["company_id"])]?.get("name") ?: JsonNull)
            }
        }
        val total = when {
            currency -> deals.orEmpty().sumOf { num(it["amount"]) }
            key == "calls_made" -> callsIn.size.toDouble()
            key == "meetings_booked" -> meetings(w, user).size.toDouble()
            else -> records.size.toDouble()
        }
        val label = METRICS.firstOrNull { it.first == key }?.second ?: key.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.US) }
        val description = when (key) {
            "deals_closed", "deals_won", "revenue", "revenue_won" -> "The deals won in this period."
            "win_rate" -> "The deals closed in this period, won or lost."
            "deals_created", "pipeline_amount_created" -> "The deals created in this period."
            "people_contacted", "calls_made" -> "The people called in this period."
            "reply_rate" -> "The people who called back in this period."
            "people_added" -> "The people added in this period."
            "meetings_booked" -> "The people met in the meetings booked in this period."
            else -> "No records are kept behind this figure."
        }
        return json(200, buildJsonObject {
            put("metric", buildJsonObject { put("key", key); put("label", label); put("description", description); put("unit", if (currency) "currency" else "count") })
            put("record_type", if (deals != null) "deals" else "people")
            put("records", JsonArray(records.take(500)))
            put("record_count", records.size)
            put("total", total)
            put("exact", !currency && total == records.size.toDouble())
        }.toString())
    }

    // ── Goals ──

    private fun metricValue(key: String, w: ClosedRange<Instant>, user: Set<String>?): Double {
        val closedWon = tables.rows("deals").filter { won(it) && closedAt(it).within(w) && user.has(Tables.text(it["owner_id"])) }
        fun added(table: String) = tables.rows(table).count { at(it["created_at"]).within(w) && user.has(Tables.text(it["owner_id"])) }.toDouble()
        return when (key) {
            "deals_won", "deals_closed" -> closedWon.size.toDouble()
            "revenue_won", "closed_won_amount", "revenue" -> closedWon.sumOf { num(it["amount"]) }
            "deals_created" -> added("deals")
            "people_added" -> added("contacts")
            "companies_added" -> added("companies")
            "calls_made" -> calls(w, user).size.toDouble()
            "meetings_booked" -> meetings(w, user).size.toDouble()
            "tasks_completed" -> tasksDone(w, user).size.toDouble()
            "pipeline_value" -> tables.rows("deals").filter { !won(it) && !lost(it) && user.has(Tables.text(it["owner_id"])) }.sumOf { num(it["amount"]) }
            "mrr" -> revenue().getValue("mrr")
            else -> 0.0
        }
    }

    /** A goal's attainment over its period: the metric's value now, against the target. */
    internal fun attainmentOf(goal: JsonObject, period: String? = null): JsonObject {
        val key = Tables.text(goal["metric_key"] ?: goal["metric"]).orEmpty()
        val w = window(Tables.text(goal["period"]) ?: period)
        val user = whose(Tables.text(goal["scope"]), Tables.text(goal["scope_id"]))
        // A goal kept by hand stands where its owner last put it, in the unit they chose.
        val value = if (key == "manual") num(goal["manual_value"]) else metricValue(key, w, user)
        val target = num(goal["target"])
        val metric = if (key == "manual") buildJsonObject { put("key", key); put("label", goal["name"] ?: JsonPrimitive("Tracked by hand")); put("unit", goal["unit"] ?: JsonPrimitive("count")) }
            else listAt("/api/goals/metrics").firstOrNull { Tables.text(it["key"]) == key }
            ?: METRICS.firstOrNull { it.first == key }?.let { (k, l, u) -> buildJsonObject { put("key", k); put("label", l); put("unit", u) } }
            ?: buildJsonObject { put("key", key); put("label", key.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.US) }) }
        return buildJsonObject {
            // The goal as its row holds its metric (metric_key), though a bundle's goals are sent with it as metric.
            put("goal", JsonObject(goal + ("metric_key" to JsonPrimitive(key)))); put("metric", metric)
            put("value", value); put("target", target)
            put("pct", if (target > 0) round2(100 * value / target) else 0.0)
        }
    }

    private fun attainment(url: HttpUrl): MockResponse =
        json(200, JsonArray(listAt("/api/goals").map { attainmentOf(it, url.queryParameter("period")) }).toString())

    // ── Team activity ──

    private fun members() = tables.rows("workspace_members")

    private fun member(m: JsonObject): JsonObject {
        val id = Tables.text(m["user_id"])
        val p = tables.byId("profiles", id)
        val last = tables.rows("activity_logs").filter { Tables.text(it["actor_id"]) == id }.mapNotNull { at(it["created_at"]) }.maxOrNull()
        return buildJsonObject {
            put("id", id); put("name", p?.get("full_name") ?: JsonNull); put("email", p?.get("email") ?: JsonNull)
            put("avatar", p?.get("avatar_url") ?: JsonNull); put("role", m["role"] ?: JsonNull)
            put("lastActive", last?.toString()?.let { JsonPrimitive(it) } ?: JsonNull)
        }
    }

    /** A member's activity over the period: what they did to records (the activity log), by day. */
    private fun memberDetail(id: String, url: HttpUrl): MockResponse {
        val m = members().firstOrNull { Tables.text(it["user_id"]) == id } ?: return json(404, """{"error":"Not a member"}""")
        val days = when (url.queryParameter("period")) { "1d", "today" -> 1L; "7d" -> 7L; "90d" -> 90L; else -> 30L }
        val w = Instant.now().minus(days, ChronoUnit.DAYS)..Instant.now()
        val logs = tables.rows("activity_logs").filter { Tables.text(it["actor_id"]) == id && at(it["created_at"]).within(w) }
        val byDay = logs.groupBy { at(it["created_at"])!!.atZone(ZoneOffset.UTC).toLocalDate() }
        return json(200, buildJsonObject {
            put("member", member(m))
            put("hasData", logs.isNotEmpty())
            // Sessions, time in app, page views and sign-ins are not tracked here: only what was done to records.
            put("kpis", buildJsonObject { put("activeDays", byDay.size); put("recordEdits", logs.size) })
            put("series", JsonArray((days - 1 downTo 0).map { LocalDate.now(ZoneOffset.UTC).minusDays(it) }.map { d ->
                buildJsonObject { put("label", d.toString()); put("actions", byDay[d].orEmpty().size) }
            }))
            put("timeline", JsonArray(logs.sortedByDescending { Tables.text(it["created_at"]) }.map { l ->
                buildJsonObject {
                    put("kind", "record"); put("event", l["action"] ?: JsonNull); put("at", l["created_at"] ?: JsonNull)
                    put("title", "${Tables.text(l["action"]).orEmpty().replaceFirstChar { it.titlecase(Locale.US) }} ${Tables.text(l["entity_type"]).orEmpty()}".trim())
                    put("detail", Tables.text((l["metadata"] as? JsonObject)?.get("subject"))?.let { JsonPrimitive(it) } ?: JsonNull)
                }
            }))
            put("topPages", buildJsonArray { })
            put("features", JsonArray(logs.groupBy { Tables.text(it["entity_type"]).orEmpty() }.map { (k, v) ->
                buildJsonObject { put("label", k.replaceFirstChar { it.titlecase(Locale.US) }); put("count", v.size) }
            }))
        }.toString())
    }

    // ── Website ──

    /** The site's engagement over the last `days` against the `days` before, from the website visitors seen in each. */
    private fun website(url: HttpUrl): MockResponse {
        val days = url.queryParameter("days")?.toLongOrNull() ?: 30L
        val now = Instant.now()
        val visitors = tables.rows("website_visitors").filter { Tables.text(it["is_bot"]) != "true" }
        fun figures(w: ClosedRange<Instant>) = visitors.filter { at(it["last_seen_at"]).within(w) }.let { seen ->
            val sessions = seen.sumOf { num(it["session_count"]) }
            val views = seen.sumOf { num(it["page_view_count"]) }
            val seconds = seen.sumOf { num(it["total_seconds"]) }
            buildJsonObject {
                put("visitors", seen.size); put("sessions", sessions); put("pageviews", views)
                put("identified", seen.count { Tables.text(it["contact_id"]) != null || Tables.text(it["resolved_company_id"]) != null })
                put("avg_session_seconds", if (sessions > 0) (seconds / sessions).roundToInt() else 0)
                // A bounce is a visitor who saw one page.
                put("bounce_rate", if (seen.isEmpty()) "0" else String.format(Locale.US, "%.1f", 100.0 * seen.count { num(it["page_view_count"]) <= 1 } / seen.size))
            }
        }
        val start = now.minus(days, ChronoUnit.DAYS)
        return json(200, buildJsonObject {
            put("days", days)
            put("current", figures(start..now))
            put("previous", figures(start.minus(days, ChronoUnit.DAYS)..start))
            // The hosts the period's visitors last came from, each with its visitors, the most first.
            put("referrers", JsonArray(visitors.filter { at(it["last_seen_at"]).within(start..now) }
                .mapNotNull { v -> Tables.text(v["last_referrer"])?.let { runCatching { java.net.URI(it).host }.getOrNull() }?.removePrefix("www.") }
                .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(8)
                .map { (host, n) -> buildJsonObject { put("host", host); put("value", n) } }))
        }.toString())
    }

    companion object {
        private const val CONNECT = 30
        private const val CONVERSATION = 120
        private const val MIN_SENDS = 5
        private const val REPLY_DAYS = 7

        /** The US states in each time zone (the zone most of a split state keeps). */
        private val STATE_ZONES = mapOf(
            "America/New_York" to "CT DE DC FL GA IN KY ME MD MA MI NH NJ NY NC OH PA RI SC VT VA WV",
            "America/Chicago" to "AL AR IL IA KS LA MN MS MO NE ND OK SD TN TX WI",
            "America/Denver" to "CO ID MT NM UT WY", "America/Phoenix" to "AZ", "America/Los_Angeles" to "CA NV OR WA",
            "America/Anchorage" to "AK", "Pacific/Honolulu" to "HI",
        )

        private val PERIODS = mapOf(
            "today" to "Today", "7d" to "Last 7 days", "30d" to "Last 30 days", "90d" to "Last 90 days", "this_week" to "This week",
            "last_week" to "Last week", "this_month" to "This month", "last_month" to "Last month", "this_quarter" to "This quarter",
            "last_quarter" to "Last quarter", "this_year" to "This year", "last_12_months" to "Last 12 months",
        )

        /** The metrics a goal can track here: key, label, unit. */
        val METRICS = listOf(
            Triple("deals_won", "Deals won", "count"), Triple("revenue_won", "Revenue won", "currency"),
            Triple("calls_made", "Calls made", "count"), Triple("meetings_booked", "Meetings booked", "count"),
            Triple("tasks_completed", "Tasks completed", "count"), Triple("pipeline_value", "Pipeline value", "currency"),
            Triple("mrr", "MRR", "currency"), Triple("manual", "Tracked by hand", "count"),
            // The goal bundles' metrics (GoalBundle.specs).
            Triple("people_added", "People added", "count"), Triple("companies_added", "Companies added", "count"),
            Triple("deals_created", "Deals created", "count"), Triple("deals_closed", "Deals closed", "count"), Triple("revenue", "Revenue", "currency"),
        )
    }
}
