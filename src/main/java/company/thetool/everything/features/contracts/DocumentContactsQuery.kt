/*
 * Loads a document's contact links, each with the embedded contact and that contact's company name
 * joined through contacts_company_id_fkey.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J

suspend fun documentContactsQuery(id: String): List<J> =
    CAPI.rows(Db.from("document_contacts")
        .select("contact_id, contacts(*, companies!contacts_company_id_fkey(name))")
        .eq("document_id", id))
