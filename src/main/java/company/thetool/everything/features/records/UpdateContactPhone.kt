/*
 * Writes number to the contact_phones row whose id matches primary's id; the phone column is the
 * only one set.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun updateContactPhone(number: String, primary: JsonObject): Db.Result =
    Db.from("contact_phones").update(mapOf("phone" to number)).eq("id", primary.id).execute()
