/*
 * Lists the ids of the documents linked to one company.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

/**
 * On error this returns an empty list, which cannot be told apart from a company with no linked
 * documents.
 */
internal suspend fun loadDocLinks(companyId: String): List<SJ> =
    runCatching {
        SupportService.rows(
            Db.from("document_companies")
                .select("document_id")
                .eq("company_id", companyId),
        )
    }.getOrElse { emptyList() }
