package company.thetool.everything.features.tasks

import company.thetool.everything.features.records.text
import kotlinx.serialization.json.JsonObject

/** A company with its display details; [of] returns null when the row has no id. */
data class TaskCompany(
    val id: String,
    val name: String?,
    val domain: String?,
    val logoUrl: String?,
    val phoneNumber: String?,
) {
    companion object {
        fun of(r: JsonObject): TaskCompany? {
            // A row without an id yields no company at all. Every other field is optional and
            // stays null when its column is absent.
            val id = r.text("id") ?: return null
            return TaskCompany(
                id = id,
                name = r.text("name"),
                domain = r.text("domain"),
                logoUrl = r.text("logo_url"),
                phoneNumber = r.text("phone_number"),
            )
        }
    }
}
