/*
 * Reads expense rows from the database as raw JSON, returning null if anything throws.
 */
package company.thetool.everything.features.finance

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonElement

/** Expenses list. Null on failure. */
suspend fun fetchExpenses(): JsonElement? =
    runCatching {
        // Newest dates come first, so the 2000-row cap drops the oldest expenses.
        Db.from("expenses")
            .select("id, vendor_id, amount, currency, date, payment_status")
            .order("date", ascending = false)
            .limit(2000)
            .execute().json
    }.getOrNull()
