package company.thetool.everything.features.tasks

import company.thetool.everything.features.records.row
import company.thetool.everything.features.records.text
import kotlinx.serialization.json.JsonObject

/** A contact, projected from a `contact` row. */
data class TaskContact(
    val id: String,
    val name: String? = null,
    val firstName: String? = null,
    val nickname: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val imageUrl: String? = null,
    val jobTitle: String? = null,
    val timezone: String? = null,
    val linkedinUrl: String? = null,
    val linkedinUrn: String? = null,
    /** The company this contact works at (slim ref; null when unlinked). */
    val contactCompany: TaskCompanyRef? = null,
) {
    /**
     * Display name — prefer nickname; else first_name; else first word of display name; else
     * "Contact".
     */
    val shortName: String
        get() =
            nickname?.trim()?.takeIf { it.isNotEmpty() }
                ?: firstName?.trim()?.takeIf { it.isNotEmpty() }
                ?: name?.trim()?.split(" ")?.firstOrNull()?.takeIf { it.isNotEmpty() }
                ?: "Contact"

    companion object {
        /** Projects a `contact` row (snake_case); null when the row has no id. */
        fun of(r: JsonObject): TaskContact? {
            // Only the id is required. Any other absent column leaves its field null rather than
            // failing the projection.
            val id = r.text("id") ?: return null
            // A nested company without its own id is dropped. So contactCompany is null both when
            // the contact is unlinked and when the embedded ref lacks an id.
            val company = r.row("contact_company")?.let { c ->
                c.text("id")?.let { TaskCompanyRef(it, c.text("name"), c.text("domain"), c.text("logo_url")) }
            }
            // Each snake_case column maps onto its camelCase field, for example first_name onto
            // firstName and linkedin_urn onto linkedinUrn.
            return TaskContact(
                id = id,
                name = r.text("name"),
                firstName = r.text("first_name"),
                nickname = r.text("nickname"),
                email = r.text("email"),
                phone = r.text("phone"),
                imageUrl = r.text("image_url"),
                jobTitle = r.text("job_title"),
                timezone = r.text("timezone"),
                linkedinUrl = r.text("linkedin_url"),
                linkedinUrn = r.text("linkedin_urn"),
                contactCompany = company,
            )
        }
    }
}
