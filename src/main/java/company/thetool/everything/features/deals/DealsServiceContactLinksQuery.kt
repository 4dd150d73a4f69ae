package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService

import kotlinx.serialization.json.JsonObject

/** `deal_contacts` with nested `contacts` + the contact's company join. */
internal suspend fun queryContactLinks(id: String): List<JsonObject> =
    RecordsService.rows(
        Db.from("deal_contacts")
            .select(
                "contact_id, contacts(id, name, email, image_url, job_title, " +
                    "company:companies!contacts_company_id_fkey(id, name, domain, logo_url))",
            )
            .eq("deal_id", id),
    )
