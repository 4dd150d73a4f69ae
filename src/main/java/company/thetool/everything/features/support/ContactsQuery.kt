/*
 * Fetches every contact row for one company, ordered by name.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

/**
 * Any exception from the query is caught, so a failure looks the same as a company with no
 * contacts.
 */
internal suspend fun loadContacts(companyId: String): List<SJ> =
    runCatching {
        SupportService.rows(
            Db.from("contacts")
                .select("*")
                .eq("company_id", companyId)
                .order("name"),
        )
    }.getOrElse { emptyList() }
