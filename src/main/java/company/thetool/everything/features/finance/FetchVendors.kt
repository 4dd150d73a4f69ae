/*
 * Reads vendor rows from the database as raw JSON, returning null if anything throws.
 */
package company.thetool.everything.features.finance

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonElement

/** Vendors list. Null on failure. */
suspend fun fetchVendors(): JsonElement? =
    runCatching {
        // Rows are sorted by name, so the 500-row cap drops names that sort last.
        Db.from("expense_vendors")
            .select("id, name, domain, logo_url, billing_source, category, is_active, updated_at")
            .order("name")
            .limit(500)
            .execute().json
    }.getOrNull()
