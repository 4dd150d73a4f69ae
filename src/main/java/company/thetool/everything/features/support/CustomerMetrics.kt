package company.thetool.everything.features.support

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Support-customer analytics: timeframe ranges, point-in-time snapshots
 * (MRR, seats, lifetime customers), per-day series downsampled to at most
 * [MAX_POINTS] buckets, spend distribution and churn.
 *
 * Days are bucketed in [zone]. Everything here is a pure function of the
 * inputs.
 */
object CustomerMetrics {

    /** Fixed point budget for downsampled series. */
    const val MAX_POINTS = 7

    /** Device time zone — day bucketing, like the rest of the app. */
    var zone: ZoneId = ZoneId.systemDefault()

    private val activeStatuses = setOf("active", "trialing")
    private val canceled = setOf("canceled", "cancelled")

    fun day(i: Instant): LocalDate = i.atZone(zone).toLocalDate()

    private fun startOfDay(d: LocalDate): Instant = d.atStartOfDay(zone).toInstant()

    /**
     * One millisecond before the next midnight, so inclusive isAfter checks count the whole day.
     * Using atStartOfDay respects days whose length differs in this zone.
     */
    fun endOfDay(d: LocalDate): Instant =
        d.plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1)

    /**
     * Resolve a timeframe to a concrete day range. All Time starts at the
     * day of [earliest], or at [today] when there is none.
     */
    fun range(
        tf: CustomerTimeframe,
        customStart: LocalDate?,
        customEnd: LocalDate?,
        earliest: Instant?,
        today: LocalDate = LocalDate.now(zone),
    ): CustomerRange {
        // Monday-start week.
        val startOfWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return when (tf) {
            CustomerTimeframe.ThisWeek -> CustomerRange(startOfWeek, today)
            CustomerTimeframe.LastWeek -> {
                val ws = startOfWeek.minusWeeks(1)
                CustomerRange(ws, startOfWeek.minusDays(1))
            }
            CustomerTimeframe.ThisMonth -> CustomerRange(today.withDayOfMonth(1), today)
            CustomerTimeframe.LastMonth -> {
                val ms = today.withDayOfMonth(1).minusMonths(1)
                CustomerRange(ms, ms.with(TemporalAdjusters.lastDayOfMonth()))
            }
            CustomerTimeframe.ThisQuarter -> CustomerRange(startOfQuarter(today), today)
            CustomerTimeframe.LastQuarter -> {
                // Stepping back three months before snapping lands in the prior quarter and
                // handles January. Example: a day in May becomes February, whose quarter starts
                // Jan 1 and ends Mar 31.
                val qs = startOfQuarter(today.minusMonths(3))
                CustomerRange(qs, qs.plusMonths(3).minusDays(1))
            }
            CustomerTimeframe.ThisYear -> CustomerRange(today.withDayOfYear(1), today)
            CustomerTimeframe.LastYear -> {
                val ys = today.withDayOfYear(1).minusYears(1)
                CustomerRange(ys, ys.plusYears(1).minusDays(1))
            }
            CustomerTimeframe.Custom ->
                CustomerRange(customStart ?: today.minusMonths(1), customEnd ?: today)
            CustomerTimeframe.AllTime -> CustomerRange(
                earliest?.let(::day) ?: today,
                today,
            )
        }
    }

    fun startOfQuarter(d: LocalDate): LocalDate {
        // Example: month 5 gives (4 / 3) * 3 + 1 = 4, so the quarter starts on April 1.
        val m = ((d.monthValue - 1) / 3) * 3 + 1
        return LocalDate.of(d.year, m, 1)
    }

    /** The window immediately preceding [r] with the same day count. */
    fun previous(r: CustomerRange): CustomerRange {
        // This is the inclusive day count minus one. Example: Mar 8–14 gives 6, so the previous
        // window is Mar 1–7.
        val days = r.end.toEpochDay() - r.start.toEpochDay()
        val prevEnd = r.start.minusDays(1)
        return CustomerRange(prevEnd.minusDays(days), prevEnd)
    }

    /**
     * Locale.US keeps month abbreviations the same whatever the device locale.
     */
    private fun fmt(d: LocalDate, pattern: String): String =
        DateTimeFormatter.ofPattern(pattern, Locale.US).format(d)

    /** Period subtitle for the timeframe. */
    fun periodLabel(tf: CustomerTimeframe, r: CustomerRange): String {
        // The doubled quote is an escaped apostrophe, so the year reads as an apostrophe followed
        // by two digits.
        val yr = fmt(r.end, "''yy")
        return when (tf) {
            CustomerTimeframe.AllTime -> ""
            CustomerTimeframe.ThisWeek, CustomerTimeframe.LastWeek ->
                " " + fmt(r.end, "d MMM") + " " + yr
            CustomerTimeframe.ThisMonth, CustomerTimeframe.LastMonth ->
                " " + fmt(r.end, "MMM") + " " + yr
            CustomerTimeframe.ThisQuarter, CustomerTimeframe.LastQuarter ->
                " Q" + ((r.end.monthValue - 1) / 3 + 1) + " " + yr
            CustomerTimeframe.ThisYear, CustomerTimeframe.LastYear -> " $yr"
            CustomerTimeframe.Custom ->
                " " + ((if (r.start.year != r.end.year) fmt(r.start, "''yy") + "–" else "") + yr)
        }
    }

    /** Every calendar day in [r], oldest first. */
    fun days(r: CustomerRange): List<LocalDate> {
        val list = ArrayList<LocalDate>()
        var d = r.start
        while (!d.isAfter(r.end)) {
            list.add(d)
            d = d.plusDays(1)
        }
        return list
    }

    private fun labelPattern(r: CustomerRange): String =
        if (r.start.year != r.end.year) "MMM d ''yy" else "MMM d"

    // —— point-in-time snapshots ——————————————————————————————————————————

    /** Normalise a subscription to a monthly recurring amount. */
    fun monthly(s: CustomerSubscriptionPoint): Double {
        // Clamping keeps the discount between 0 and 100%. Example: amount 10, quantity 3 and 20%
        // off give 24 a month. The same subscription on a "year" interval gives 2. Any interval
        // other than "year" is taken as monthly.
        val disc = s.discountPercent.coerceIn(0.0, 100.0)
        val base = s.amount * s.quantity * (1 - disc / 100)
        return if (s.interval == "year") base / 12 else base
    }

    private fun live(s: CustomerSubscriptionPoint, dayEnd: Instant): Boolean {
        // A subscription counts only from its creation onward. Active or trialing ones count on
        // every later day. Any other status counts only for days that end before its updatedAt.
        if (s.createdAt.isAfter(dayEnd)) return false
        // still live now, or ended/changed after this day.
        return s.status in activeStatuses || s.updatedAt.isAfter(dayEnd)
    }

    /** Active MRR at end of [at], rounded to whole currency units. */
    fun mrr(subs: List<CustomerSubscriptionPoint>, at: LocalDate): Double {
        val eod = endOfDay(at)
        return kotlin.math.round(subs.filter { live(it, eod) }.sumOf { monthly(it) })
    }

    /** Active seats at end of [at]. */
    fun seats(subs: List<CustomerSubscriptionPoint>, at: LocalDate): Double {
        val eod = endOfDay(at)
        return subs.filter { live(it, eod) }.sumOf { it.quantity }.toDouble()
    }

    /** Active seats per company at end of [at] (for the spend split). */
    fun seatsByCompany(subs: List<CustomerSubscriptionPoint>, at: LocalDate): Map<String, Int> {
        val eod = endOfDay(at)
        val map = LinkedHashMap<String, Int>()
        subs.filter { live(it, eod) }.forEach { s ->
            val id = s.companyId ?: return@forEach
            // Quantity is truncated to an Int. Subscriptions without a company are skipped.
            map[id] = (map[id] ?: 0) + s.quantity.toInt()
        }
        return map
    }

    /** Each company's first successful payment. */
    fun firstPayment(pays: List<CustomerPaymentPoint>): Map<String, Instant> {
        val first = LinkedHashMap<String, Instant>()
        pays.filter { it.status == "succeeded" }.forEach { p ->
            val id = p.companyId ?: return@forEach
            val at = p.paidAt ?: return@forEach
            val prev = first[id]
            // Keeps the earliest time whatever the input order. Payments missing a company or a
            // paid time are skipped.
            if (prev == null || at.isBefore(prev)) first[id] = at
        }
        return first
    }

    /** Distinct customers who had paid at least once as of end of [at]. */
    fun lifetimeCustomers(pays: List<CustomerPaymentPoint>, at: LocalDate): Double {
        val eod = endOfDay(at)
        return firstPayment(pays).values.count { !it.isAfter(eod) }.toDouble()
    }

    // —— range-scoped flows ————————————————————————————————————————————————

    fun inRange(pays: List<CustomerPaymentPoint>, r: CustomerRange): List<CustomerPaymentPoint> {
        val s = startOfDay(r.start)
        val e = endOfDay(r.end)
        return pays.filter {
            // Both ends are inclusive, and only succeeded payments with a paid time are kept.
            it.status == "succeeded" && it.paidAt != null &&
                !it.paidAt.isBefore(s) && !it.paidAt.isAfter(e)
        }
    }

    /**
     * Pick ≤[MAX_POINTS] buckets from a raw per-day series; each bucket
     * carries the cumulative balance at its last day. With [snapshot],
     * `added` is the change across the bucket; otherwise it is the sum of
     * the bucket's daily `added` values.
     */
    private fun downsample(raw: List<CustomerDualPoint>, snapshot: Boolean): List<CustomerDualPoint> {
        // Short series pass through unbucketed, so callers may get fewer than MAX_POINTS points
        // with raw day indices.
        if (raw.size <= MAX_POINTS) return raw
        // Bucket edges are rounded multiples of step, so consecutive buckets share an edge and
        // cover every day exactly once. Example with 30 days: step ≈ 4.29, bucket 0 is days 0–3,
        // bucket 1 is days 4–8 and bucket 6 is days 26–29.
        val step = raw.size.toDouble() / MAX_POINTS
        return (0 until MAX_POINTS).map { b ->
            val lo = (b * step).roundToInt()
            // Keeps every span non-empty so first() and last() cannot throw.
            val hi = maxOf(lo + 1, minOf(((b + 1) * step).roundToInt(), raw.size))
            val span = raw.subList(lo, hi)
            val first = span.first()
            val last = span.last()
            CustomerDualPoint(
                index = b,
                label = if (span.size == 1) first.label else "${first.label}–${last.label}",
                cumulative = last.cumulative,
                added = if (snapshot) last.cumulative - first.cumulative
                        else span.sumOf { it.added },
            )
        }
    }

    private fun snapshotSeries(
        r: CustomerRange,
        value: (LocalDate) -> Double,
    ): List<CustomerDualPoint> {
        var prev: Double? = null
        val ptn = labelPattern(r)
        return downsample(
            days(r).mapIndexed { i, d ->
                val v = value(d)
                // The first day has no predecessor, so its added value is 0.
                CustomerDualPoint(i, fmt(d, ptn), v, v - (prev ?: v)).also { prev = v }
            },
            snapshot = true,
        )
    }

    fun mrrSeries(
        subs: List<CustomerSubscriptionPoint>,
        r: CustomerRange,
        factor: Double = 1.0,
    ): List<CustomerDualPoint> = snapshotSeries(r) { mrr(subs, it) * factor }

    fun seatSeries(subs: List<CustomerSubscriptionPoint>, r: CustomerRange): List<CustomerDualPoint> =
        snapshotSeries(r) { seats(subs, it) }

    /**
     * Cumulative revenue (or payment count) series over the range,
     * downsampled to at most [MAX_POINTS] buckets.
     */
    fun paymentSeries(
        pays: List<CustomerPaymentPoint>,
        r: CustomerRange,
        revenue: Boolean,
    ): List<CustomerDualPoint> {
        val daily = LinkedHashMap<LocalDate, Double>()
        inRange(pays, r).forEach { p ->
            val d = day(p.paidAt!!)
            daily[d] = (daily[d] ?: 0.0) + if (revenue) p.amount else 1.0
        }
        val ptn = labelPattern(r)
        var running = 0.0
        val raw = days(r).mapIndexed { i, d ->
            val inc = daily[d] ?: 0.0
            running += inc
            CustomerDualPoint(i, fmt(d, ptn), running, inc)
        }
        return downsample(raw, snapshot = false)
    }

    /** New vs lifetime customers tracking across the range. */
    fun customerSeries(pays: List<CustomerPaymentPoint>, r: CustomerRange): List<CustomerDualPoint> {
        val first = firstPayment(pays)
        val ptn = labelPattern(r)
        val s = startOfDay(r.start)
        val e = endOfDay(r.end)
        // Seeded with customers who first paid before the range, so the line shows lifetime
        // totals, not just customers won in the range.
        var lifetime = first.values.count { it.isBefore(s) }.toDouble()
        val newByDay = LinkedHashMap<LocalDate, Double>()
        first.values.filter { !it.isBefore(s) && !it.isAfter(e) }.forEach { f ->
            val d = day(f)
            newByDay[d] = (newByDay[d] ?: 0.0) + 1
        }
        val raw = days(r).mapIndexed { i, d ->
            val added = newByDay[d] ?: 0.0
            lifetime += added
            CustomerDualPoint(i, fmt(d, ptn), lifetime, added)
        }
        return downsample(raw, snapshot = false)
    }

    /**
     * Per-customer spend distribution over the range, sorted by revenue,
     * with cumulative Pareto shares.
     */
    fun distribution(
        pays: List<CustomerPaymentPoint>,
        subs: List<CustomerSubscriptionPoint>,
        customers: List<CustomerSummary>,
        r: CustomerRange,
    ): List<CustomerDistPoint> {
        val rev = LinkedHashMap<String, Double>()
        inRange(pays, r).forEach { p ->
            val id = p.companyId ?: return@forEach
            rev[id] = (rev[id] ?: 0.0) + p.amount
        }
        val usersBy = seatsByCompany(subs, r.end)
        val names = customers.associate { it.company.id to it.company.name }
        // This is a set union. A company appears if it has revenue in the range or seats at its
        // end.
        val ids = rev.keys + usersBy.keys
        val spenders = ids.mapNotNull { id ->
            val revenue = rev[id] ?: 0.0
            val users = usersBy[id] ?: 0
            if (revenue <= 0 && users <= 0) null else
                CustomerDistPoint(id, names[id] ?: "Unknown", revenue, users)
        }
        val totalRev = spenders.sumOf { it.revenue }
        val totalUsers = spenders.sumOf { it.users }.toDouble()
        var cumR = 0.0
        var cumU = 0.0
        // Sorting must happen before accumulating, so each share is the cumulative share of this
        // spender and all larger ones.
        return spenders.sortedByDescending { it.revenue }.map { s ->
            cumR += s.revenue
            cumU += s.users
            s.copy(
                cumulRevenuePct = if (totalRev > 0) cumR / totalRev * 100 else 0.0,
                cumulUsersPct = if (totalUsers > 0) cumU / totalUsers * 100 else 0.0,
            )
        }
    }

    /**
     * Cumulative churned revenue / customers / seats as percentages of
     * their totals over the range, downsampled to at most [MAX_POINTS]
     * buckets.
     */
    fun churn(
        subs: List<CustomerSubscriptionPoint>,
        pays: List<CustomerPaymentPoint>,
        customers: List<CustomerSummary>,
        r: CustomerRange,
    ): List<CustomerChurnPoint> {
        val ptn = labelPattern(r)
        val totals = inRange(pays, r).sumOf { it.amount }
        val totalCust = customers.map { it.company.id }.toSet().size.toDouble()
        val followed = subs.sumOf { it.quantity }.toDouble()
        val current = customers.filter { it.subs.active == 0 }.map { it.company.id }.toSet()
        val s = startOfDay(r.start)
        val e = endOfDay(r.end)

        val earliestBy = LinkedHashMap<String, Instant>()
        val monthlyBy = LinkedHashMap<String, Double>()
        val seatsBy = LinkedHashMap<String, Double>()
        // Status is lowercased first, so either casing and either spelling counts.
        subs.filter { it.status.lowercase() in canceled }.forEach { cs ->
            val id = cs.companyId ?: return@forEach
            if (id !in current) return@forEach
            if (cs.updatedAt.isBefore(s) || cs.updatedAt.isAfter(e)) return@forEach
            val prev = earliestBy[id]
            if (prev == null || cs.updatedAt.isAfter(prev)) earliestBy[id] = cs.updatedAt
            // Each cancelled subscription is rounded before summing, unlike mrr, which rounds only
            // the total.
            monthlyBy[id] = (monthlyBy[id] ?: 0.0) + kotlin.math.round(monthly(cs))
            seatsBy[id] = (seatsBy[id] ?: 0.0) + cs.quantity
        }

        // Bucket churn events by the day of each company's latest cancellation.
        val dails = LinkedHashMap<LocalDate, DoubleArray>() // [revenue, customers, seats]
        // Slot 0 is revenue, slot 1 is customers and slot 2 is seats. Each company contributes one
        // customer, on a single day.
        earliestBy.forEach { (id, at) ->
            val d = day(at)
            val row = dails.getOrPut(d) { DoubleArray(3) }
            row[0] += monthlyBy[id] ?: 0.0
            row[1] += 1.0
            row[2] += seatsBy[id] ?: 0.0
        }

        var cr = 0.0
        var cc = 0.0
        var cs = 0.0
        val raw = days(r).mapIndexed { i, d ->
            dails[d]?.let { cr += it[0]; cc += it[1]; cs += it[2] }
            CustomerChurnPoint(
                index = i,
                label = fmt(d, ptn),
                revenuePct = if (totals > 0) cr / totals * 100 else 0.0,
                customerPct = if (totalCust > 0) cc / totalCust * 100 else 0.0,
                userPct = if (followed > 0) cs / followed * 100 else 0.0,
            )
        }
        if (raw.size <= MAX_POINTS) return raw
        val step = raw.size.toDouble() / MAX_POINTS
        return (0 until MAX_POINTS).map { b ->
            raw[minOf(raw.size, maxOf(1, ((b + 1) * step).roundToInt())) - 1].copy(index = b)
        }
    }

    /** Distinct companies with no active subscription that cancelled within [r]. */
    fun churned(subs: List<CustomerSubscriptionPoint>, customers: List<CustomerSummary>, r: CustomerRange): Double {
        // Only companies that have subscriptions but none active count.
        val current = customers.filter { it.subs.total > 0 && it.subs.active == 0 }.map { it.company.id }.toSet()
        val s = startOfDay(r.start)
        val e = endOfDay(r.end)
        return subs
            .filter {
                it.status.lowercase() in canceled && it.companyId in current &&
                    !it.updatedAt.isBefore(s) && !it.updatedAt.isAfter(e)
            }
            .mapNotNull { it.companyId }
            .toSet().size.toDouble()
    }

    // —— derived KPIs ————————————————————————————————————————————————————————

    /**
     * Percent change of [current] vs [previous], honouring new-from-zero
     * (prev 0, now non-zero → 100) and both-zero (uninformative → null).
     */
    fun changeVsPrev(current: Double, previous: Double): Double? {
        if (previous == 0.0 && current == 0.0) return null
        if (previous == 0.0) return 100.0
        // Dividing by abs(previous) keeps the sign meaning direction. Example: -50 to -25 gives
        // +50.
        return (current - previous) / kotlin.math.abs(previous) * 100
    }

    /** Within-window trend from a series' first → last point. */
    fun changeWithin(end: Double, start: Double): Double? {
        if (start == 0.0 && end == 0.0) return null
        // Unlike changeVsPrev, a fall from zero yields null rather than 100.
        if (start == 0.0) return if (end > 0) 100.0 else null
        return (end - start) / kotlin.math.abs(start) * 100
    }

    /** Top [pct]% of spenders. */
    fun topShare(dist: List<CustomerDistPoint>, pct: Int): CustomerDistPoint? {
        if (dist.isEmpty()) return null
        // The dist list is expected to be sorted by revenue descending, as distribution returns
        // it. Example: 20% of 12 entries gives ceil(2.4) = 3, so index 2 is read, and its
        // revenueShare is the top three's cumulative share. pct 0 is clamped to index 0.
        val idx = ceil(dist.size * pct / 100.0).toInt() - 1
        return dist[idx.coerceIn(0, dist.size - 1)]
    }
}
