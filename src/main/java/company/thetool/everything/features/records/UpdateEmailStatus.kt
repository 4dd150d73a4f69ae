/*
 * Sets only email_status on the contact_emails row matching p's id, passing value through as Any.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun updateEmailStatus(value: Any, p: JsonObject): Db.Result =
    Db.from("contact_emails").update(mapOf("email_status" to value)).eq("id", p.id).execute()
