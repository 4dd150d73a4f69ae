/*
 * Loads id and parent_company_id for every company whose status is exactly customer, paging
 * through the table with SupportService.all.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.JsonNode

internal suspend fun flaggedCompanyRows(): List<JsonNode> = SupportService.all { offset, end ->
    Db.from("companies")
        .select("""id, parent_company_id""")
        .eq("status", "customer")
        .range(offset, end)
}
