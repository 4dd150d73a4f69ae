package company.thetool.everything.features.insights

import company.thetool.everything.data.Db
import java.time.ZonedDateTime

/** Amounts of the successful Stripe payments paid between [lmStart] and [lmEnd]. */
internal suspend fun loadMoneyPrevPays(
    lmStart: ZonedDateTime?,
    lmEnd: ZonedDateTime?
): List<J> = runCatching {
    // Both bounds are inclusive, and a null bound yields an empty list rather than an exception.
    Db.from("stripe_payments")
        .select("amount")
        .eq("status", "succeeded")
        .gte("paid_at", loadMoneyIso(lmStart!!))
        .lte("paid_at", loadMoneyIso(lmEnd!!))
        .let { InsightService.rows(it) }
}.getOrDefault(emptyList())
