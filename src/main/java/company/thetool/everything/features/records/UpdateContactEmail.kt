/*
 * Overwrites the address on the contact_emails row whose id matches primary's id, resets
 * email_status to no_status and stamps updated_at with the caller-supplied now.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun updateContactEmail(
    address: String, now: String, primary: JsonObject,
): Db.Result = Db.from("contact_emails").update(
    mapOf("email" to address, "email_status" to "no_status", "updated_at" to now),
).eq("id", primary.id).execute()
