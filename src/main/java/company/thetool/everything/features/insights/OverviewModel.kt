package company.thetool.everything.features.insights

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.data.Db
import company.thetool.everything.features.brief.BriefGreeting
import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal fun stageCounts(values: List<String>, order: List<JsonNode>): List<Pair<String, Int>> {
    val counts = values.groupingBy { it }.eachCount()
    val ordered = order.mapNotNull { option ->
        val value = option["value"].text ?: return@mapNotNull null
        // Options with no matching values are dropped.
        counts[value]?.let { (option["label"].text ?: value) to it }
    }.toMutableList()
    val known = order.mapNotNull { it["value"].text }.toSet()
    // Values missing from order still count and go after every listed option, so e.g. [a,x,a] with
    // order [a] gives a=2, x=1.
    counts.forEach { (value, count) ->
        if (value !in known) ordered += value to count
    }
    return ordered
}

/** Single source of truth for the Overview dashboard: which widgets show (and their order), the
 *  signed-in identity, and every module's data. */
class OverviewModel {
    // ── Visibility + order (persisted) ──
    var visible by mutableStateOf(readList(VIS_KEY) ?: defaultOrder); private set
    var order by mutableStateOf(readList(ORDER_KEY) ?: defaultOrder); private set

    // ── Identity ──
    var profile: J by mutableStateOf(J.Null); private set
    var greeting: String? by mutableStateOf(null); private set

    // ── Module data ──
    var currency: String by mutableStateOf("USD"); private set
    var calendar: List<J> by mutableStateOf(emptyList()); private set
    var calendarLoaded by mutableStateOf(false); private set
    var attendeeRecords: Map<String, J> by mutableStateOf(emptyMap()); private set
    var tasks: List<J> by mutableStateOf(emptyList()); private set
    var tasksLoaded by mutableStateOf(false); private set
    /** Optimistic local statuses by task id, laid over the fetched list (Tasks card). */
    var taskStatus: Map<String, String> by mutableStateOf(emptyMap()); private set
    var deals: List<OverviewDeal> by mutableStateOf(emptyList()); private set
    var dealsLoaded by mutableStateOf(false); private set
    var stageOptions: List<J> by mutableStateOf(emptyList()); private set
    var contracts: List<J> by mutableStateOf(emptyList()); private set
    var subscriptions: List<J> by mutableStateOf(emptyList()); private set
    var payments: List<J> by mutableStateOf(emptyList()); private set
    var prevSubRevenue by mutableStateOf(0.0); private set
    var prevPayRevenue by mutableStateOf(0.0); private set
    /** null = couldn't be read (card omitted); [] = present but empty. */
    var tickets: List<J>? by mutableStateOf(null); private set
    var ticketStages: List<J> by mutableStateOf(emptyList()); private set
    /** null = couldn't be read; [] = present but empty (so its card still shows). */
    var jobs: List<J>? by mutableStateOf(null); private set
    var jobStatuses: List<J> by mutableStateOf(emptyList()); private set
    var social: List<J> by mutableStateOf(emptyList()); private set
    var socialLoaded by mutableStateOf(false); private set

    var moneyLoaded by mutableStateOf(false); private set

    /** The signed-in member's id from the profile, else the one InsightService keeps. */
    val userId: String?
        get() = profile["id"].text ?: InsightService.userId
    val workspaceId: String? get() = profile["workspace_id"].text


    // ── Customize (visible ∩ applicable, in the saved order) ──
    fun isAvailable(id: String): Boolean = when (id) {
        "tickets" -> tickets != null
        "jobs" -> jobs != null
        else -> true
    }
    val shown: List<String> get() = shown(order, visible, ::isAvailable)
    fun toggle(id: String) {
        // visible only records membership. Display order comes from `order`, so appending here
        // does not move the card.
        visible = if (id in visible) visible - id else visible + id
        save(VIS_KEY, visible)
    }
    fun move(id: String, delta: Int) {
        val m = moved(shown, order, id, delta) ?: return
        order = m; save(ORDER_KEY, order)
    }
    fun reset() {
        visible = defaultOrder; order = defaultOrder
        // Removing the keys makes readList return null on the next start, so the defaults apply
        // then too.
        runCatching { EverythingApp.prefs.edit().remove(VIS_KEY).remove(ORDER_KEY).apply() }
    }
    private fun save(key: String, list: List<String>) {
        runCatching {
            EverythingApp.prefs.edit().putString(key, list.joinToString(",")).apply()
        }
    }

    /** Effective status for a task — the optimistic local override, else the cached one. */
    fun status(task: J): String? = task["id"].text?.let { taskStatus[it] } ?: task["status"].text

    // ── Fan-out load: every module loads in parallel. ──
    suspend fun load(force: Boolean = false) {
        if (force) InsightCache.invalidate("/api/")
        profile = InsightService.profile()
        // Only the first space-separated word of full_name is passed. A missing name passes an
        // empty string.
        greeting = BriefGreeting.line(profile["full_name"].text?.split(" ")?.firstOrNull().orEmpty(), userId)
        coroutineScope { OverviewModelLoadAll(this@OverviewModel)(this) }
    }

    suspend fun loadCalendar() {
        val tz = ZoneId.systemDefault()
        val startDay = LocalDate.now(tz).atStartOfDay(tz)
        val start = startDay
        // This window covers today and tomorrow in local time.
        val end = startDay.plusDays(2)
        // ISO_INSTANT output contains ':', so it is URL-encoded before going into the query
        // string. loadMoney's iso is not encoded because its value goes through the query builder.
        fun iso(z: ZonedDateTime) = URLEncoder.encode(DateTimeFormatter.ISO_INSTANT.format(z.toInstant()), "UTF-8")
        val resp = runCatching {
            val path = "/api/calendar/events?timeMin=${iso(start)}&timeMax=${iso(end)}&maxResults=20"
            InsightCache.load(path)
        }.getOrNull()
        // A failed or non-ok response yields an empty list, but calendarLoaded is still set, so
        // the card shows as loaded and empty.
        val items = resp?.takeIf { it.ok }?.json?.array.orEmpty().filter { it["status"].text != "cancelled" }
        calendar = items; calendarLoaded = true
        // Resolve the attendees of today's events.
        val emails = items.filter { OverviewEvent.isToday(it) }
            .flatMap { e -> e["attendees"].array.mapNotNull { (it["email"].text)?.lowercase() } }
            .toSet()
        if (emails.isEmpty()) return
        val map = runCatching {
            InsightService.post("/api/calendar/attendees-records", mapOf("emails" to emails.toList()))
        }.getOrNull() ?: return
        attendeeRecords = map["attendees"].obj
    }

    suspend fun loadTasks() {
        // Via the shared cache; accepts a bare array or a `tasks` envelope.
        val resp = runCatching { InsightCache.load("/api/tasks") }.getOrNull()
        // An empty bare array falls through to the `tasks` envelope check instead of returning
        // early.
        resp?.json?.array?.takeIf { it.isNotEmpty() }?.let {
            tasks = it; tasksLoaded = true; return
        }
        tasks = resp?.json?.get("tasks")?.array.orEmpty(); tasksLoaded = true
    }

    /** Task status change — optimistic local override, then the PATCH. */
    suspend fun setTaskStatus(id: String, status: String) {
        // The override is applied before the PATCH so the card updates immediately.
        taskStatus = taskStatus + (id to status)
        try { Api.patchJson("/api/tasks/$id", mapOf("status" to status)) }
        catch (_: Exception) {
            // The override is dropped first, so the refetched server status shows once loadTasks
            // finishes.
            taskStatus = taskStatus - id
            InsightCache.invalidate("/api/tasks"); runCatching { loadTasks() } // revert by refetching
        }
    }

    suspend fun loadDeals() {
        val rows: List<J> = runCatching {
            InsightService.rows(
                Db.from("deals")
                    .select("""
                    id, name, stage, amount, currency, expected_close_date, closed_at, updated_at,
                    billing_cycle, contract_length, contract_length_unit, priority, owner_id,
                    user_count, discount_type, discount_value,
                    deal_contacts(contact_id, contacts(id, name, image_url)),
                    deal_companies(company_id, companies(id, name, logo_url, domain))
                    """)
                    .order("updated_at", ascending = false).limit(500)
            )
        }.getOrDefault(emptyList())
        // Enrichment: deal products, owner profiles, pipeline stages.
        val dealIds = rows.mapNotNull { it["id"].text }
        val (products, owners, stages) = coroutineScope { loadDeals(this, rows, dealIds) }
        val productsByDeal = products.groupBy { it["deal_id"].str }
        // Last-write-wins by id.
        val ownerById = owners.mapNotNull { o -> o["id"].text?.let { it to o } }.toMap()
        // Deals with no products get an empty list. Deals with no matching owner profile get
        // null.
        deals = rows.map { OverviewDeal(it, productsByDeal[it["id"].str].orEmpty(), it["owner_id"].text?.let(ownerById::get)) }
        stageOptions = stages
        dealsLoaded = true
    }

    /**
     * Unlike the other loaders, this query is not wrapped in runCatching: an exception here
     * propagates to its caller (load runs it on its own, so its siblings carry on).
     */
    suspend fun loadDocs() {
        contracts = InsightService.rows(
            Db.from("documents")
                .select("""
                id, title, status, source, created_at, updated_at,
                document_companies(company_id, companies(id, name, logo_url, domain)),
                document_contacts(contact_id, contacts(id, name, image_url)),
                document_tags(tag_id, tags(id, name))
                """)
                .`in`("status", listOf("draft", "sent"))
                .order("updated_at", ascending = false).limit(20)
        )
    }

    suspend fun loadMoney() {
        val tz = ZoneId.systemDefault()
        val now = ZonedDateTime.now(tz)
        val weekStart = now.toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(tz)
        // This is the Monday on or before the date one month back, at local midnight. Example: if
        // today is a Wednesday, weekStart is the Monday two days earlier.
        val lastStart = now.minusMonths(1).toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(tz)
        // That week's rows, both bounds included.
        val lastEnd = lastStart.plusDays(7)
        val wsId = workspaceId.orEmpty()
        coroutineScope {
            val subsCur = async { loadSubscriptions(weekStart) }
            val paysCur = async { loadMoneyPays(weekStart) }
            val subsPrev = async { loadMoneyPrevSubs(lastStart, lastEnd) }
            val paysPrev = async { loadMoneyPrevPays(lastStart, lastEnd) }
            val ws = async { loadWorkspaceCurrency(wsId) }
            subscriptions = subsCur.await()
            payments = paysCur.await()
            // The previous-period totals become plain sums. An empty or failed query gives 0.0.
            prevSubRevenue = subsPrev.await().sumOf { it["amount"].num }
            prevPayRevenue = paysPrev.await().sumOf { it["amount"].num }
            // When the workspace read fails or has no currency, the value falls back to "USD".
            currency = ws.await().firstOrNull()?.get("default_currency")?.text?.uppercase() ?: "USD"
            moneyLoaded = true
        }
    }

    // Tickets are scoped by workspace_id, jobs by user_id.
    suspend fun loadTicketsAndJobs() {
        // With no user id, neither query runs. tickets and jobs keep their current values, which
        // start as null, so both cards stay unavailable.
        val uid = userId ?: return
        val wid = workspaceId ?: uid // no workspace: fall back to the user id
        // Tickets — null (card hidden) when they can't be read.
        try {
            val raw = InsightService.rows(
                Db.from("support_tickets")
                    .select("id, subject, stage, priority, last_activity_at, requester_name, requester:contacts(id, name, image_url), company:companies(id, name, logo_url, domain)")
                    .eq("workspace_id", wid).order("last_activity_at", ascending = false).limit(50)
            )
            val stages = runCatching {
                InsightService.rows(
                    Db.from("ticket_stages").select("value, label, color, is_terminal")
                        .eq("workspace_id", wid).order("sort_order")
                )
            }.getOrDefault(emptyList())
            // Keep non-terminal tickets; without configured stages, resolved/closed count as terminal.
            val terminal = if (stages.isEmpty()) setOf("resolved", "closed")
                else stages.filter { it["is_terminal"].bool }.mapNotNull { it["value"].text }.toSet()
            ticketStages = stages
            // The terminal filter runs before take(20) on at most 50 rows, so fewer than 20 open
            // tickets may show even when more exist.
            tickets = raw.filter { it["stage"].str !in terminal }.take(20)
        } catch (_: Exception) {
            // A null here makes isAvailable("tickets") false, so the card drops out of shown.
            // ticketStages keeps whatever it held before.
            tickets = null
        }
        // Jobs — own board; null when it can't be read.
        try {
            val list = InsightService.rows(
                Db.from("job_board_jobs")
                    .select("id, title, company_name, company_logo_url, location, status, saved_at, updated_at")
                    .eq("user_id", uid).order("updated_at", ascending = false).limit(50)
            )
            // A failure reading statuses only empties the status list. The jobs card still shows.
            jobStatuses = runCatching {
                InsightService.rows(
                    Db.from("job_board_statuses").select("value, label, color").eq("user_id", uid).order("sort_order")
                )
            }.getOrDefault(emptyList())
            jobs = list
        } catch (_: Exception) {
            jobs = null
        }
    }

    suspend fun loadSocial() {
        // Posts from the cached social feed.
        val resp = runCatching { InsightCache.load("/api/social/feed") }.getOrNull()
        social = resp?.json?.get("posts")?.array.orEmpty()
        socialLoaded = true
    }

    companion object {
        private const val VIS_KEY = "home-vis-v2"
        private const val ORDER_KEY = "home-order-ios"

        /** Every widget in default order, with its label. */
        val all: List<Pair<String, String>> = listOf(
            "calendar" to "Schedule", "inbox" to "Inbox", "tasks" to "Tasks",
            "social" to "Social feed", "goals" to "Goals", "deals" to "Deals",
            "jobs" to "Jobs", "tickets" to "Support tickets",
            "contracts" to "Contracts", "subscriptions" to "Subscriptions",
            "payments" to "Payments",
        )
        val defaultOrder: List<String> = all.map { it.first }

        /**
         * Empty entries are dropped, so a saved empty list reads back as an empty list, not null.
         * Hiding every widget therefore survives a restart instead of falling back to the
         * defaults.
         */
        private fun readList(key: String): List<String>? = runCatching {
            EverythingApp.prefs.getString(key, null)?.split(",")?.filter { it.isNotEmpty() }
        }.getOrNull()

        /** visible ∩ available, ordered by `order`, then any default ids missing from it.
         *  `available` is passed in by the caller. */
        fun shown(order: List<String>, visible: List<String>, available: (String) -> Boolean): List<String> =
            (order + defaultOrder.filter { it !in order }).filter { it in visible && available(it) }

        /** New order after moving [id] by [delta] through the visible list — cards swap with
         *  the visible card they pass, not hidden ones still in `order`. null when the target
         *  is out of range or [id] isn't shown. */
        fun moved(shown: List<String>, order: List<String>, id: String, delta: Int): List<String>? {
            val s = shown.toMutableList()
            val i = s.indexOf(id)
            // Moving the first card up or the last card down is out of range, so it returns null
            // and move leaves the order untouched.
            if (i < 0 || i + delta !in s.indices) return null
            val tmp = s[i]; s[i] = s[i + delta]; s[i + delta] = tmp
            // Hidden ids that were in the saved order are re-appended after the swapped visible
            // list, keeping their relative order. Example: order [a,b,c,d] with b hidden gives
            // shown [a,c,d]; moving c by -1 returns [c,a,d] + [b] = [c,a,d,b].
            return s + order.filter { it !in s }
        }
    }
}
