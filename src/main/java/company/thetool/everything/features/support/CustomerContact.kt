/*
 * Holds one customer contact built from an SJ object, reading snake_case keys into five
 * properties.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class CustomerContact(
    val id: String,
    val name: String,
    val email: String?,
    val imageUrl: String?,
    val jobTitle: String?,
) {
    companion object {
        /**
         * Only id and name are non-nullable; email, image_url and job_title go into nullable
         * fields via .text.
         */
        fun from(j: SJ) = CustomerContact(
            id = idOr(j["id"]),
            name = j["name"].str,
            email = j["email"].text,
            imageUrl = j["image_url"].text,
            jobTitle = j["job_title"].text,
        )
    }
}
